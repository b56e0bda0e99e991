package org.nornevio.cache.event;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Keeps subscribers in memory, keyed by the URL of their listener operation. A subscriber receives
 * the events whose type is its parameter's type; one that takes a ServiceEvent receives all.
 */
public class SubscriberRegistryImpl implements SubscriberRegistry {

	private final Map<String, EventSubscriber> subscribers = new ConcurrentHashMap<>();

	@Override
	public Boolean register(EventSubscriber subscriber) {
		String serviceUrl = subscriber.getServiceUrl().endsWith("/") ? subscriber.getServiceUrl() : subscriber.getServiceUrl() + "/";
		subscribers.put(serviceUrl + subscriber.getServiceName() + "/" + subscriber.getSubscriber().getMethodName(), subscriber);
		return true;
	}

	/**
	 * The URLs of the operations of the event type's subscribers; a condition holds no criteria.
	 */
	@Override
	public Set<String> getSubscribers(String eventType, Condition condition) {
		return subscribers.entrySet().stream()
				.filter(s -> s.getValue().getSubscriber().getParameterType().equals(eventType)
						|| s.getValue().getSubscriber().getParameterType().equals(ServiceEvent.class.getCanonicalName()))
				.map(Map.Entry::getKey).collect(Collectors.toSet());
	}
}
