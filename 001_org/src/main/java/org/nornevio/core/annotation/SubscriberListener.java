package org.nornevio.core.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Identification annotation for listener callback methods registed by
 * {@link SubscriptionService} subscription
 */
@Retention(RetentionPolicy.RUNTIME)
@SuppressWarnings("javadoc")
public @interface SubscriberListener {

}
