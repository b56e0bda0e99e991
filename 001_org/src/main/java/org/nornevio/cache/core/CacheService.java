/*
 * Runtime-retained Guice binding annotation, also marked as a service, that tags the Cache and
 * ServiceBus interfaces.
 */
package org.nornevio.cache.core;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.nornevio.core.service.annotation.Service;

@BindingAnnotation
@Service
@Retention(RetentionPolicy.RUNTIME)
public @interface CacheService {
}
