/*
 * Event bus operations of the cache service, all exposed as POST: subscriber registration and
 * event firing with or without a condition.
 */
package org.nornevio.cache.slim;

import org.nornevio.cache.core.CacheService;
import org.nornevio.cache.event.Condition;
import org.nornevio.cache.event.EventSubscriber;
import org.nornevio.cache.event.ServiceEvent;
import org.nornevio.core.service.RequestMethod;
import org.nornevio.core.service.annotation.ServiceOp;

@CacheService
public interface ServiceBus {

  @ServiceOp (path="register", method=RequestMethod.POST)
  Boolean register(EventSubscriber subscriber);

  @ServiceOp (path="fireEvent", method=RequestMethod.POST)
  void fireEvent(ServiceEvent event);

  /**
   * This overload has its own path, fireEventWithCondition, so it stays apart from the plain
   * fireEvent operation.
   */
  @ServiceOp (path="fireEventWithCondition", method=RequestMethod.POST)
  void fireEvent(ServiceEvent event, Condition condition);

}
