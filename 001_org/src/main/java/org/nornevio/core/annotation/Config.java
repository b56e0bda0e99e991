package org.nornevio.core.annotation;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This anotation is used to identify modules that contain all Configurations
 * required by an OpinionModule for a given DeploymentUnit
 */
@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@SuppressWarnings("javadoc")
public @interface Config {

}
