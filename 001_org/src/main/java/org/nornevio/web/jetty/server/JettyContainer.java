package org.nornevio.web.jetty.server;

import org.nornevio.web.common.server.WebAppContainer;

public class JettyContainer extends WebAppContainer<JettyServer> {

    @Override
    protected JettyServer createServerInstance(int portNumber) {
        // Only the port is given here; other settings come later through configureAppContext.
        return new JettyServer(portNumber);
    }

}
