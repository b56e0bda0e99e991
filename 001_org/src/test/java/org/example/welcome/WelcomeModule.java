package org.example.welcome;

import org.example.greeting.GreetingApi;
import org.nornevio.core.annotation.ImplModule;
import org.nornevio.service.injection.ServiceSlimServletModule;

/**
 * Binds the service's API to its implementation, and the Greeting API to a proxy.
 */
@ImplModule(serviceName = Welcome.class)
public class WelcomeModule extends ServiceSlimServletModule {

	@Override
	public void configureModule() {
		bind(WelcomeApi.class).to(WelcomeImpl.class);
		bindServiceApi(GreetingApi.class);
	}
}
