/*
 * Binds both listener APIs to EventLogImpl, made a singleton so that the events received through
 * EventListener are the ones EventLog returns.
 */
package org.example.listener;

import com.google.inject.Singleton;

import org.nornevio.core.annotation.ImplModule;
import org.nornevio.service.injection.ServiceModule;

@ImplModule(serviceName = Listener.class)
public class ListenerModule extends ServiceModule {

	@Override
	public void configureModule() {
		bind(EventLogImpl.class).in(Singleton.class);
		bindServiceApi(EventListener.class, EventLogImpl.class);
		bindServiceApi(EventLog.class, EventLogImpl.class);
	}
}
