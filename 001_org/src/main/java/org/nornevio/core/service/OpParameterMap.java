/*
 * Keeps operation parameters sorted by their order number. A parameter added with an order already
 * present replaces the earlier one.
 */
package org.nornevio.core.service;

import java.util.TreeMap;

public class OpParameterMap extends TreeMap<Integer, Parameter> {
	
	
	public void addParameter(Parameter parameter) {
		put(parameter.getOrder(), parameter);
	}
	
	public void addParameter(Integer order, String name, Object value) {
		addParameter(new Parameter(order, name, value));
	}
	
}
