/*
 * Marks its interfaces as APIs of the Listener service, which is named after it.
 */
package org.example.listener;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.nornevio.core.service.annotation.Service;

@Service
@Retention(RetentionPolicy.RUNTIME)
public @interface Listener {
}
