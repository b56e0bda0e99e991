package org.nornevio.core.service.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.nornevio.core.annotation.Slim;

/**
 * 
 * Represents the service annotation which is used to declare a service interface and hence 
 * represent an Appops service.
 * 
 * */
@Slim
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.ANNOTATION_TYPE})
public @interface Service {

	
	
}
