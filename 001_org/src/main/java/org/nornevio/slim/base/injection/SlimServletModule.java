/*
 * Servlet-module form of the same binding: configureServlets requests injection into the shared
 * ApiProxyInvocationHandler and then runs configureModule, where subclasses call bindServiceApi to
 * bind each API interface to a proxy over that handler.
 */
package org.nornevio.slim.base.injection;

import com.google.inject.Provider;
import com.google.inject.servlet.ServletModule;

import java.lang.reflect.Proxy;

import org.nornevio.slim.base.invocation.ApiProxyInvocationHandler;

public abstract class SlimServletModule extends ServletModule implements SlimBindApi {

	private ApiProxyInvocationHandler proxyInvocationHandler = new ApiProxyInvocationHandler();

	public abstract void configureModule();

	@Override
	protected void configureServlets() {
		requestInjection(proxyInvocationHandler);
		configureModule();
	}

	@Override
	public <T> void bindServiceApi(final Class<T> apiClass) {
		bind(apiClass).toProvider(new Provider<T>() {

			@Override
			public T get() {
				// The unchecked cast holds because the proxy implements exactly apiClass.
				return (T) Proxy.newProxyInstance(apiClass.getClassLoader(), new Class[] { (apiClass) },
						proxyInvocationHandler);
			}
		});
	}

}
