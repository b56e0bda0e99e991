/*
 * Declares service registration, state changes and lookup as ServiceStore operations, so a proxy
 * bound to this interface sends each call under the ServiceStore segment of the gateway URL.
 */
package org.nornevio.service.store.api;

import org.nornevio.core.service.RequestMethod;
import org.nornevio.core.service.Service;
import org.nornevio.core.service.ServiceState;
import org.nornevio.core.service.annotation.ServiceOp;
import org.nornevio.slim.base.core.ServiceStore;

@ServiceStore
public interface ServiceManager {

	@ServiceOp(path = "register", method = RequestMethod.POST)
	public void registerService(Service service);

	@ServiceOp(path = "change-state", method = RequestMethod.POST)
	public void changeState(String serviceName, ServiceState state);

	@ServiceOp(path = "get/{serviceName}", method = RequestMethod.GET)
	public Service getService(String serviceName);

	/**
	 * isRegistered has no ServiceOp, so a call through ApiProxyInvocationHandler ends in
	 * InvocationException before any request is made.
	 */
	public boolean isRegistered(String serviceName);

}
