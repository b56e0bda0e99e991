/*
 * Declares the gateway's implementation of the ServiceStore service: the metadata, service and job
 * registries and the token router, each exposed through the APIs it serves.
 */
package org.nornevio.service.store;

import com.google.inject.Singleton;

import org.nornevio.core.annotation.ImplModule;
import org.nornevio.service.injection.ServiceModule;
import org.nornevio.service.job.TokenRouter;
import org.nornevio.service.job.TokenRouterImpl;
import org.nornevio.service.store.api.ServiceManager;
import org.nornevio.slim.base.api.ServiceMetaManager;
import org.nornevio.slim.base.core.ServiceStore;

/**
 * The gateway's side of the ServiceStore service: its registries, kept in memory, one of each per
 * gateway.
 */
@ImplModule(serviceName = ServiceStore.class)
public class ServiceStoreModule extends ServiceModule {

	@Override
	public void configureModule() {
		// The implementation classes are made singletons first, so that APIs bound to the same
		// class share its one instance and its data. For example, ServiceMetaManager and
		// ServiceMetaRegistry both use ServiceMetaRegistryImpl.
		bind(ServiceMetaRegistryImpl.class).in(Singleton.class);
		bind(ServiceRegistryImpl.class).in(Singleton.class);
		bind(JobMetaRegistryImpl.class).in(Singleton.class);
		bindServiceApi(ServiceMetaManager.class, ServiceMetaRegistryImpl.class);
		bindServiceApi(ServiceMetaRegistry.class, ServiceMetaRegistryImpl.class);
		bindServiceApi(ServiceManager.class, ServiceRegistryImpl.class);
		bindServiceApi(ServiceRegistry.class, ServiceRegistryImpl.class);
		bindServiceApi(JobMetaRegistry.class, JobMetaRegistryImpl.class);
		bindServiceApi(TokenRouter.class, TokenRouterImpl.class);
	}
}
