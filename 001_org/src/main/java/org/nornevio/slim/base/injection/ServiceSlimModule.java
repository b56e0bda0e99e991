/*
 * Guice module base that binds API interfaces to dynamic proxies, all sharing one
 * ApiProxyInvocationHandler. configure requests injection into that handler before it runs the
 * subclass's configureModule, so the handler's invoker is set by the time any proxy is called.
 */
package org.nornevio.slim.base.injection;

import com.google.inject.AbstractModule;
import com.google.inject.Provider;

import java.lang.reflect.Proxy;

import org.nornevio.slim.base.invocation.ApiProxyInvocationHandler;

public abstract class ServiceSlimModule extends AbstractModule implements SlimBindApi {

	private ApiProxyInvocationHandler proxyInvocationHandler = new ApiProxyInvocationHandler();

	public abstract void configureModule();

	@Override
	protected void configure() {
		requestInjection(proxyInvocationHandler);
		configureModule();
	}

	@Override
	public <T> void bindServiceApi(final Class<T> apiClass) {
		bind(apiClass).toProvider(new Provider<T>() {

			@Override
			public T get() {
				// No scope is given, so each provision makes a new proxy, but every one of them
				// delegates to the same handler.
				return (T) Proxy.newProxyInstance(apiClass.getClassLoader(), new Class[] { (apiClass) },
						proxyInvocationHandler);
			}
		});
	}

}
