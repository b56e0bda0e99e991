package org.nornevio.core.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Identification annotation marker for all ServiceJob job classes
 */

@Retention(RetentionPolicy.RUNTIME)
@SuppressWarnings({ "javadoc", "required" })
public @interface Job {

	/*
	 * refers to the service which has a dependency on this job
	 */
	String serviceName();

	/*
	 * Affinity of the job, defaults to 0.0
	 */
	double affinity() default 0.0;
}
