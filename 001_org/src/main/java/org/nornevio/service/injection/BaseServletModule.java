package org.nornevio.service.injection;

import com.google.inject.servlet.ServletModule;

/**
 * The Class BaseServletModule, extend this class to create ServletModule.
 *
 */
public abstract class BaseServletModule extends ServletModule {

	/**
	 * Create your module by overriding this method. Override and implement the usual
	 * configure method in guice modules.
	 */
	public abstract void configureModule();

	/* (non-Javadoc)
	 * @see com.google.inject.servlet.ServletModule#configureServlets()
	 */
	@Override
	protected void configureServlets() {
		// Guice calls this while building the servlet module, so all bindings, filters and servlet
		// mappings made by subclasses are registered here.
		configureModule();
	}

}
