package org.nornevio.cache.event;

/**
 * A condition that an event is fired or subscribed under; it holds no criteria yet.
 */
public class Condition {
}
