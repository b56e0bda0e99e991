package org.nornevio.core.service.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.nornevio.core.service.RequestMethod;

/**
 *
 * indicates that the annotated method is a service operation and must be exposed as a service 
 * operation
 * 
 * */
@Inherited
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ServiceOp {
	
	// Empty strings are the defaults; callers must treat empty as unset.
	String friendly() default "";
	String path() default "";
	// The default is HEAD, not GET, so operations needing another method must name it.
	RequestMethod method() default RequestMethod.HEAD;
	
}
