package org.nornevio.core;

import com.google.inject.AbstractModule;

/**
 * Base Guice module for the core services.
 */
public abstract class CoreModule extends AbstractModule {

}
