/*
 * Wires the cache service's in-memory cache, service bus and subscriber registry into Guice, each
 * as one shared instance paired with the service interface its callers ask for.
 */
package org.nornevio.cache.core;

import com.google.inject.Singleton;

import org.nornevio.cache.event.SubscriberRegistry;
import org.nornevio.cache.event.SubscriberRegistryImpl;
import org.nornevio.cache.slim.Cache;
import org.nornevio.cache.slim.ServiceBus;
import org.nornevio.core.annotation.ImplModule;
import org.nornevio.service.injection.ServiceModule;

/**
 * The cache service's side: one in-memory cache, service bus and subscriber registry per service.
 */
@ImplModule(serviceName = CacheService.class)
public class CacheModule extends ServiceModule {

	/**
	 * Each concrete class is scoped as a singleton first, so whatever resolves to it gets one
	 * instance per injector.
	 */
	@Override
	public void configureModule() {
		bind(GuavaCache.class).in(Singleton.class);
		bind(ServiceBusImpl.class).in(Singleton.class);
		bind(SubscriberRegistryImpl.class).in(Singleton.class);
		// Pairs each service interface with its implementation class.
		bindServiceApi(Cache.class, GuavaCache.class);
		bindServiceApi(ServiceBus.class, ServiceBusImpl.class);
		bindServiceApi(SubscriberRegistry.class, SubscriberRegistryImpl.class);
	}
}
