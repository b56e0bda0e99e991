/*
 * Runtime binding annotation meta-annotated with Service; ApiProxyInvocationHandler takes its
 * simple name, ServiceStore, as the service name of any interface carrying it.
 */
package org.nornevio.slim.base.core;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.nornevio.core.service.annotation.Service;

@Service
@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
public @interface ServiceStore {

}
