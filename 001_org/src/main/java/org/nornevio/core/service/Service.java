package org.nornevio.core.service;

/**
 * A running service as the service registry knows it: its name and state.
 */
public class Service {

	private String name;

	private ServiceState state;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ServiceState getState() {
		return state;
	}

	public void setState(ServiceState state) {
		this.state = state;
	}
}
