/*
 * Guice provider that builds a new JettyWebClient on every get call.
 */
package org.nornevio.web.jetty.client;

import com.google.inject.Provider;

public class JettyWebClientProvider implements Provider<JettyWebClient> {

    @Override
    public JettyWebClient get() {
        return new JettyWebClient();
    }

}
