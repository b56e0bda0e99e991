package org.nornevio.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Identification annotation for all job method in OpinionModule, used by the
 * LocalTier to discover these methods
 */

@Retention(RetentionPolicy.RUNTIME)
@SuppressWarnings({ "javadoc", "required" })
@Target({ ElementType.METHOD })
public @interface JobEntry {
}
