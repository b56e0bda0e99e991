package org.nornevio.core.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Deprecated<br>
 * This annotation marks the return value from the previous job method to be
 * used in the current method.
 */
@Deprecated
@Retention(RetentionPolicy.RUNTIME)
@SuppressWarnings({ "javadoc", "required" })
public @interface PreviousJobResult {

}
