// Stand-in for the communicator host program (not rebuilt here): starts the WISPA plug-in on the stand-in
// services, as the host's part of loading the plug-in.
package net.java.dalvinix.communicator.host;

import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.SocketIOAPIConnector;
import net.java.dalvinix.communicator.plugin.wispa.processing.MessagingNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.SettingsNamespaceHandler;
import net.java.dalvinix.communicator.util.ServiceRegistry;

public class WISPAHost
{
    /**
     * @param args the port of the socket.io server, on 127.0.0.1
     */
    public static void main(String[] args)
    {
        int port = Integer.parseInt(args[0]);
        new StandInHost();
        WISPAActivator.start(ServiceRegistry.getInstance());
        SocketIOAPIConnector connector = new SocketIOAPIConnector(port);
        new SettingsNamespaceHandler(connector).addWispaEventListeners();
        new MessagingNamespaceHandler(connector).addWispaEventListeners();
        connector.start();
        System.out.println("WISPA API on http://127.0.0.1:" + port + "/settings and /messaging; Ctrl-C stops it");
    }
}
