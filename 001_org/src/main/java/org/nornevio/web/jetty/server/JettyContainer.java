package org.nornevio.web.jetty.server;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.servlet.GuiceFilter;

import org.nornevio.web.common.server.WebAppContainer;

public class JettyContainer extends WebAppContainer<JettyServer> {

    // The filter of this container's injector, so each server serves its own injector's modules.
    @Inject
    private Provider<GuiceFilter> guiceFilter;

    @Override
    protected JettyServer createServerInstance(int portNumber) {
        // Only the port is given here; other settings come later through configureAppContext.
        return new JettyServer(portNumber, guiceFilter.get());
    }

}
