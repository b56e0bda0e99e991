package org.nornevio.service.store;

import org.nornevio.core.annotation.SlimModule;
import org.nornevio.service.store.api.ServiceManager;
import org.nornevio.slim.base.api.ServiceMetaManager;
import org.nornevio.slim.base.core.ServiceStore;
import org.nornevio.slim.base.injection.ServiceSlimModule;

/**
 * Binds the ServiceStore APIs of every other service to proxies that call the gateway.
 */
@SlimModule(serviceName = ServiceStore.class)
public class ServiceStoreSlimModule extends ServiceSlimModule {

	@Override
	public void configureModule() {
		bindServiceApi(ServiceMetaManager.class);
		bindServiceApi(JobMetaRegistry.class);
		bindServiceApi(ServiceManager.class);
	}
}
