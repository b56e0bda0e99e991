package org.nornevio.service.injection;

import com.google.inject.AbstractModule;

/**
 * The Class ServiceModule is base module class for applications extending appops.
 *
 */
public abstract class ServiceModule extends AbstractModule {

	/**
	 * Create your module by overriding this method. Override and implement the usual
	 * configure method in guice modules.
	 */
	public abstract void configureModule();

	/* (non-Javadoc)
	 * @see com.google.inject.AbstractModule#configure()
	 */
	@Override
	protected void configure() {
		// Delegates to the subclass so every binding made in configureModule belongs to this
		// module's configuration pass.
		configureModule();
	}

	/**
	 * Use this method to bind operation definition classes with the class
	 * implementing it.
	 * 
	 * @param apiClass
	 * @param impl
	 */
	protected <T> void bindServiceApi(Class<T> apiClass, Class<? extends T> impl) {
		// Binds the operation interface to its implementation, so the injector returns impl
		// wherever apiClass is requested.
		bind(apiClass).to(impl);
	}
}
