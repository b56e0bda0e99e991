package org.nornevio.core.service.meta;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes a service interface: its names, its service and its operations.
 */
public class InterfaceMeta {

	private String name;

	private String qualifiedClassName;

	private ServiceMeta parent;

	private List<ServiceOpMeta> operations = new ArrayList<>();

	public void addOperation(ServiceOpMeta operation) {
		operations.add(operation);
	}

	/**
	 * Copies the names and a lightweight copy of the parent, but no operations, so an operation
	 * can point at its interface without a cycle.
	 */
	public InterfaceMeta lightweightCopy() {
		InterfaceMeta copy = new InterfaceMeta();
		copy.setName(getName());
		copy.setQualifiedClassName(getQualifiedClassName());
		copy.setParent(getParent() != null ? getParent().lightweightCopy() : null);
		return copy;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getQualifiedClassName() {
		return qualifiedClassName;
	}

	public void setQualifiedClassName(String qualifiedClassName) {
		this.qualifiedClassName = qualifiedClassName;
	}

	public ServiceMeta getParent() {
		return parent;
	}

	public void setParent(ServiceMeta parent) {
		this.parent = parent;
	}

	public List<ServiceOpMeta> getOperations() {
		return operations;
	}
}
