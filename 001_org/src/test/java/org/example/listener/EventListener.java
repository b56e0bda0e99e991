package org.example.listener;

import org.nornevio.cache.event.ServiceEvent;
import org.nornevio.core.annotation.SubscriberListener;
import org.nornevio.core.service.RequestMethod;
import org.nornevio.core.service.annotation.ServiceOp;

/**
 * Subscribed to every service event when the service starts.
 */
@Listener
@SubscriberListener
public interface EventListener {

	@ServiceOp(path = "onEvent", method = RequestMethod.POST)
	void onEvent(ServiceEvent event);
}
