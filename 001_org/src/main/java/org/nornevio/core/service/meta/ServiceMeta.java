package org.nornevio.core.service.meta;

import java.util.ArrayList;
import java.util.List;

import org.nornevio.core.service.ExecutionMode;
import org.nornevio.core.service.ServiceRoute;

/**
 * Describes a service: its name, route, execution mode, deployment order and interfaces.
 */
public class ServiceMeta {

	private String name;

	private ServiceRoute route;

	private ExecutionMode executionMode;

	private Integer deploymentOrder;

	private List<InterfaceMeta> interfaces = new ArrayList<>();

	ServiceMeta() {
	}

	public ServiceMeta(String name) {
		this.name = name;
	}

	public void addInterface(InterfaceMeta interfaceMeta) {
		interfaces.add(interfaceMeta);
	}

	/**
	 * Copies every field but the interfaces, so an interface can point at its service without a
	 * cycle.
	 */
	public ServiceMeta lightweightCopy() {
		ServiceMeta copy = new ServiceMeta(getName());
		copy.setRoute(getRoute());
		copy.setExecutionMode(getExecutionMode());
		copy.deploymentOrder = getDeploymentOrder();
		return copy;
	}

	public String getName() {
		return name;
	}

	public ServiceRoute getRoute() {
		return route;
	}

	public void setRoute(ServiceRoute route) {
		this.route = route;
	}

	public ExecutionMode getExecutionMode() {
		return executionMode;
	}

	public void setExecutionMode(ExecutionMode executionMode) {
		this.executionMode = executionMode;
	}

	public Integer getDeploymentOrder() {
		return deploymentOrder;
	}

	public List<InterfaceMeta> getInterfaces() {
		return interfaces;
	}
}
