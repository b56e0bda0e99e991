package org.nornevio.web.jetty.server;

import com.google.inject.servlet.GuiceFilter;

import java.net.URL;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.nornevio.core.deployment.JettyConfig;
import org.nornevio.web.common.server.WebServer;
import org.nornevio.web.common.server.WebServerException;

/**
 * A Jetty server on one port, serving one webapp whose requests pass through Guice's filter, so
 * the servlet modules of the service's injector handle them.
 */
public class JettyServer extends WebServer<Server> {

	public JettyServer(int port) {
		super(port, new Server(port));
	}

	@Override
	public JettyServer connect() {
		try {
			wrappedServer().start();
		} catch (Exception e) {
			throw new WebServerException(e);
		}
		return this;
	}

	@Override
	public void disconnect() {
		try {
			wrappedServer().stop();
		} catch (Exception e) {
			throw new WebServerException(e);
		}
	}

	@Override
	public boolean isConnected() {
		return wrappedServer().isStarted();
	}

	@Override
	public void configureAppContext(String contextPath, URL warUrl, String serviceName, JettyConfig jettyConfig) {
		WebAppContext context = new WebAppContext();
		context.setContextPath(contextPath == null || contextPath.isEmpty() ? "/"
				: contextPath.startsWith("/") ? contextPath : "/" + contextPath);
		context.setWar(warUrl.toExternalForm());
		context.setDisplayName(serviceName);
		context.setParentLoaderPriority(true);
		context.addFilter(GuiceFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		wrappedServer().setHandler(context);
	}
}
