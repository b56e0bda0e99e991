package org.nornevio.cache.event;

/**
 * A service that subscribes to events, with the operation to call when one is fired.
 */
public class EventSubscriber {

	private String serviceUrl;

	private String serviceName;

	private Subscriber subscriber;

	public String getServiceUrl() {
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public Subscriber getSubscriber() {
		return subscriber;
	}

	public void setSubscriber(Subscriber subscriber) {
		this.subscriber = subscriber;
	}
}
