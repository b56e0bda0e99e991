package org.nornevio.core.service;

/**
 * A parameter of a service operation: its position, name, type and, in a call, its value.
 */
public class Parameter {

	private Integer order;

	private String name;

	private Object value;

	private String typeName;

	Parameter() {
	}

	public Parameter(int order, String name) {
		this(order, name, null);
	}

	public Parameter(Integer order, String name, Object value) {
		this.order = order;
		this.name = name;
		this.value = value;
	}

	public Integer getOrder() {
		return order;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}
}
