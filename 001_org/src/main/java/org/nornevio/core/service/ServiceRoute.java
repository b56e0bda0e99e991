/*
 * Pairs a source context with the service URL it routes to, as a plain value holder.
 */
package org.nornevio.core.service;

public class ServiceRoute {

	private String sourceContext;

	private String serviceUrl;

	/**
	 * This package-private constructor leaves both fields null, so code outside the package must
	 * use the two-argument constructor.
	 */
	ServiceRoute() {

	}

	public ServiceRoute(String sourceContext, String serviceUrl) {
		setSourceContext(sourceContext);
		setServiceUrl(serviceUrl);
	}

	public String getSourceContext() {
		return sourceContext;
	}

	public void setSourceContext(String sourceContext) {
		this.sourceContext = sourceContext;
	}

	public String getServiceUrl() {
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

}
