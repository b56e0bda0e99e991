/*
 * Deprecated deployment entry point: deploy reads the mode of a ServiceConfiguration, and a
 * private helper walks a map of named configurations.
 */
package org.nornevio.service.deployment;

import java.util.Map;

import org.nornevio.core.deployment.ServiceConfiguration;

@Deprecated
public class DeploymentOrchestrator {

	public void deploy(ServiceConfiguration deployment) {

		deployment.getMode();

	}

	private void startServices(Map<String, ServiceConfiguration> services) {

		for(String service : services.keySet()) {
			ServiceConfiguration configuration = services.get(service);
		}

	}

}
