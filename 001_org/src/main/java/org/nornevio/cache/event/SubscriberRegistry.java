/*
 * Registers event subscribers and returns a set of strings for an event type and condition.
 */
package org.nornevio.cache.event;

import java.util.Set;

public interface SubscriberRegistry {

  Boolean register(EventSubscriber subscriber);

  Set<String> getSubscribers(String eventType, Condition condition);

}
