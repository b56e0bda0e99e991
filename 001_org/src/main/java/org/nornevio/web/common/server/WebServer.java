/*
 * Abstract server base that holds a port and a wrapped library server of type S, both fixed at
 * construction. Subclasses connect, disconnect, report connection state and set up a web
 * application context.
 */
package org.nornevio.web.common.server;

import java.net.URL;

import org.nornevio.core.deployment.JettyConfig;

public abstract class WebServer<S> {

    private int    port;

    private S wrappedServer;

    protected WebServer(int port, S wrappedServer) {
        this.port = port;
        this.wrappedServer = wrappedServer;
    }

    public abstract WebServer<S> connect();

    public abstract void disconnect();

    public abstract boolean isConnected();

    public abstract void configureAppContext(String contextPath, URL warUrl, String serviceName, JettyConfig jettyConfig);

    public S wrappedServer() {
        return wrappedServer;
    }

    public int getPort() {
        return port;
    }
}
