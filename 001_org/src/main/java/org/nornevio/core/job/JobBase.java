/*
 * Base for jobs whose execute() produces a result of type R. Each job carries named Serializable
 * parameters in one map, and addParameter and getParameter both reach that map through
 * getParameters().
 */
package org.nornevio.core.job;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class JobBase<R> {

	
	
	private Map<String, Serializable> parameters = new HashMap<String, Serializable>();



	public JobBase(){}

	public abstract R execute();


	// Each parameter is a Serializable
	public Map<String, Serializable> getParameters() {
		return parameters;
	}

	/**
	 * Replaces the map itself rather than copying entries, so later addParameter calls write into
	 * the map passed here, and passing null makes them throw.
	 */
	public void setParameters(Map<String, Serializable> parameters) {
		this.parameters = parameters;
	}

	public void addParameter(String name, Serializable parameter) {
		getParameters().put(name, parameter);
	}

	public Serializable getParameter(String name) {
		return getParameters().get(name);
	}






}
