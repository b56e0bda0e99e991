package org.nornevio.core.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Identification annotation marker to mark OpinionModule services which required by
 * the LocalTier component during initialization of a service or application
 */

@Retention(RetentionPolicy.RUNTIME)
@SuppressWarnings("javadoc")
public @interface Opinion {
	/**
	 * A name identifying this opinion service.
	 */
	String name();
}
