package org.nornevio.core.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Identification annotation for modules that contain the implementation of the
 * service given by {@code serviceName}.
 */
@Retention(RetentionPolicy.RUNTIME)
@SuppressWarnings("javadoc")
public @interface ImplModule {
	/**
	 * The canonical name of this class becomes the key that groups implementation modules.
	 */
	Class<?> serviceName();
}
