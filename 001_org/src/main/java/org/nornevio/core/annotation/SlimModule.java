package org.nornevio.core.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Identification annotation for module that contain SlimService
 */
@Retention(RetentionPolicy.RUNTIME)
@SuppressWarnings("javadoc")
public @interface SlimModule {
	/**
	 * The canonical name of this class becomes the key that groups slim modules.
	 */
	Class<?> serviceName();
}
