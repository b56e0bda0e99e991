/*
 * Binds service interfaces to JDK dynamic proxies that all route calls to one shared
 * ApiProxyInvocationHandler, which Guice member-injects before the subclass's configureModule
 * bindings are registered.
 */
package org.nornevio.service.injection;

import com.google.inject.Provider;

import java.lang.reflect.Proxy;

import org.nornevio.slim.base.invocation.ApiProxyInvocationHandler;

public abstract class ServiceSlimServletModule extends BaseServletModule {

	private ApiProxyInvocationHandler proxyInvocationHandler;
	
	public ServiceSlimServletModule() {
		proxyInvocationHandler = new ApiProxyInvocationHandler();
	}
	
	@Override
	public abstract void configureModule();

	@Override
	protected void configureServlets() {
		requestInjection(proxyInvocationHandler);
		super.configureServlets();
	}

	protected <T> void bindServiceApi(final Class<T> apiClass) {
		bind(apiClass).toProvider(new Provider<T>() {
			@SuppressWarnings("unchecked")
			@Override
			public T get() {
				// Each get builds a fresh proxy with the interface's own class loader, but every
				// proxy delegates to the same handler instance.
				return (T) Proxy.newProxyInstance(apiClass.getClassLoader(), new Class<?>[] { apiClass }, proxyInvocationHandler);
			}

		});
	}
}
