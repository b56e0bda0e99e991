package org.nornevio.web.common.server;

import java.net.URL;

import org.nornevio.core.deployment.JettyConfig;

public abstract class WebAppContainer<S extends WebServer<?>> {

    /**
     * Each call builds a new server on the given port, so every deployment gets its own server
     * instance, which is returned started.
     */
    public S deployWebapp(int portNumber, String contextPath, URL warUrl, String serviceName, JettyConfig jettyConfig) {
        S webServer = createServerInstance(portNumber);
        // The context must be configured before connect so the webapp is in place when the server
        // starts.
        webServer.configureAppContext(contextPath, warUrl, serviceName, jettyConfig);
        webServer.connect();
        return webServer;
    }

    protected abstract S createServerInstance(int portNumber);

}
