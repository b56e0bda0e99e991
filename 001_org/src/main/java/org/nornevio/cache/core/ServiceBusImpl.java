package org.nornevio.cache.core;

import com.google.inject.Inject;
import com.google.inject.Provider;

import org.nornevio.cache.event.Condition;
import org.nornevio.cache.event.EventSubscriber;
import org.nornevio.cache.event.ServiceEvent;
import org.nornevio.cache.event.SubscriberRegistry;
import org.nornevio.cache.slim.ServiceBus;
import org.nornevio.core.exception.CoreException;
import org.nornevio.core.mime.MimeType;
import org.nornevio.core.service.OpParameterMap;
import org.nornevio.logging.impl.LogManager;
import org.nornevio.logging.meta.Level;
import org.nornevio.marshaller.DescriptorType;
import org.nornevio.marshaller.Marshaller;
import org.nornevio.web.common.client.ServerResponse;
import org.nornevio.web.common.client.WebClient;

/**
 * The cache service's ServiceBus: it records subscribers, and fires an event by posting it, as the
 * only argument, to the operation of each subscriber of the event's type, one after the other; a
 * delivery that fails is logged and the others still go out.
 */
public class ServiceBusImpl implements ServiceBus {

	@Inject
	private SubscriberRegistry subscriberRegistry;

	@Inject
	@SuppressWarnings("rawtypes")
	private Provider<WebClient> webClient;

	@Inject
	private Marshaller marshaller;

	@Inject
	private LogManager logManager;

	@Override
	public Boolean register(EventSubscriber subscriber) {
		return subscriberRegistry.register(subscriber);
	}

	@Override
	public void fireEvent(ServiceEvent event) {
		fireEvent(event, null);
	}

	@Override
	public void fireEvent(ServiceEvent event, Condition condition) {
		OpParameterMap parameters = new OpParameterMap();
		parameters.addParameter(0, "event", event);
		String body = marshaller.marshall(parameters, DescriptorType.JSON);
		for (String operationUrl : subscriberRegistry.getSubscribers(event.getEventType(), condition)) {
			try {
				ServerResponse response = webClient.get().post(operationUrl, body, MimeType.JSON);
				if (response.getStatus() != 200) {
					throw new CoreException("Event not delivered, url -> " + operationUrl + ", error code -> " + response.getStatus());
				}
			} catch (Exception e) {
				logManager.getRootLogger().withLevel(Level.WARNING).withMessage(e.getMessage()).log();
			}
		}
	}
}
