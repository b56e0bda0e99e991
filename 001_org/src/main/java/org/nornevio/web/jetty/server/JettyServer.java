package org.nornevio.web.jetty.server;

import java.net.URL;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.nornevio.core.deployment.JettyConfig;
import org.nornevio.web.common.server.WebServer;
import org.nornevio.web.common.server.WebServerException;

/**
 * A Jetty server on one port, serving one webapp whose requests pass through Guice's filter, so
 * the servlet modules of the service's injector handle them.
 */
public class JettyServer extends WebServer<Server> {

	private final Filter guiceFilter;

	/**
	 * The filter is the GuiceFilter of the service's injector.
	 */
	public JettyServer(int port, Filter guiceFilter) {
		super(port, new Server(port));
		this.guiceFilter = guiceFilter;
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
		String path = contextPath == null ? "" : contextPath.replaceAll("^/+|/+$", "");
		context.setContextPath("/" + path);
		context.setWar(warUrl.toExternalForm());
		context.setDisplayName(serviceName);
		context.setParentLoaderPriority(true);
		context.addFilter(new FilterHolder(guiceFilter), "/*", EnumSet.of(DispatcherType.REQUEST));
		wrappedServer().setHandler(context);
	}
}
