/*
 * Registers GreetingImpl as the implementation behind GreetingApi in the Greeting service.
 */
package org.example.greeting;

import org.nornevio.core.annotation.ImplModule;
import org.nornevio.service.injection.ServiceModule;

@ImplModule(serviceName = Greeting.class)
public class GreetingModule extends ServiceModule {

	@Override
	public void configureModule() {
		bindServiceApi(GreetingApi.class, GreetingImpl.class);
	}
}
