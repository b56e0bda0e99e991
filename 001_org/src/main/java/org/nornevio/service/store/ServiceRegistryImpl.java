/*
 * Tracks services and their current state in a concurrent map keyed by service name, so callers
 * need no lock. Registering a name again replaces the earlier service.
 */
package org.nornevio.service.store;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.nornevio.core.service.Service;
import org.nornevio.core.service.ServiceState;
import org.nornevio.service.store.api.ServiceManager;

/**
 * The gateway's in-memory registry of services and their states; it serves the ServiceManager
 * operations.
 */
public class ServiceRegistryImpl implements ServiceRegistry, ServiceManager {

	private final Map<String, Service> services = new ConcurrentHashMap<>();

	@Override
	public void registerService(Service service) {
		services.put(service.getName(), service);
	}

	@Override
	public void changeState(String serviceName, ServiceState state) {
		// The service must already be registered under this name before its state can change.
		services.get(serviceName).setState(state);
	}

	@Override
	public Service getService(String serviceName) {
		return services.get(serviceName);
	}

	@Override
	public boolean isRegistered(String serviceName) {
		return services.containsKey(serviceName);
	}
}
