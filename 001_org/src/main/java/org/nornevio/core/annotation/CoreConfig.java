package org.nornevio.core.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Acts as a marker annotation for all Config classes required by the Core
 * services
 */
@Retention(RetentionPolicy.RUNTIME)
@SuppressWarnings("javadoc")
public @interface CoreConfig {

}
