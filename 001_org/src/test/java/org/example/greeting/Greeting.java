package org.example.greeting;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.nornevio.core.service.annotation.Service;

/**
 * The service: its APIs carry this annotation, and the service is named after it.
 */
@Service
@Retention(RetentionPolicy.RUNTIME)
public @interface Greeting {
}
