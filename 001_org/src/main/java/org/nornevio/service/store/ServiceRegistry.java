/*
 * Declares registering a service, changing its state by name, fetching it and checking whether a
 * name is registered, with no HTTP mapping attached.
 */
package org.nornevio.service.store;

import org.nornevio.core.service.Service;
import org.nornevio.core.service.ServiceState;

public interface ServiceRegistry {

	public void registerService(Service service);

	public void changeState(String serviceName, ServiceState state);

	public Service getService(String serviceName);

	public boolean isRegistered(String serviceName);
}
