/*
 * Guice module that points the web layer at Jetty: the container binding resolves to
 * JettyContainer, and WebClient comes from JettyWebClientProvider.
 */
package org.nornevio.web.jetty;

import org.nornevio.core.CoreModule;
import org.nornevio.web.common.client.WebClient;
import org.nornevio.web.common.server.WebAppContainer;
import org.nornevio.web.jetty.client.JettyWebClientProvider;
import org.nornevio.web.jetty.server.JettyContainer;

public class JettyWebServiceModule extends CoreModule {

    @Override
    public void configure() {
        bind(WebAppContainer.class).to(JettyContainer.class);
        // No scope is given, so each injection asks the provider for a new client.
        bind(WebClient.class).toProvider(JettyWebClientProvider.class);
    }

}
