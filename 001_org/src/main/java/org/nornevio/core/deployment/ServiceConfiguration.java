package org.nornevio.core.deployment;

import org.nornevio.core.service.ServiceConfig;

/**
 * The configuration of a deployed service: the service settings of {@link ServiceConfig}, the
 * deployment mode and the URL of the gateway that hosts the service store.
 */
@SuppressWarnings("deprecation")
public class ServiceConfiguration extends ServiceConfig {

	private DeploymentMode mode;

	private String gatewayUrl;

	public DeploymentMode getMode() {
		return mode;
	}

	public String getGatewayUrl() {
		return gatewayUrl;
	}
}
