package org.nornevio.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * It is an marker annotation used to represent a service or type which requires
 * slim weight representation of their data to communicate outside of Tier
 * logical layout.
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.ANNOTATION_TYPE, ElementType.TYPE })
@SuppressWarnings("javadoc")
public @interface Slim {

}
