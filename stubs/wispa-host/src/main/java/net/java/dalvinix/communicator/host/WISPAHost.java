// Stand-in for the communicator host program (not rebuilt here): starts the WISPA plug-in on the stand-in
// services, as the host's part of loading the plug-in.
package net.java.dalvinix.communicator.host;

import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.util.ServiceRegistry;

public class WISPAHost
{
    /**
     * @param args the port of the socket.io server, on 127.0.0.1
     */
    public static void main(String[] args)
    {
        new StandInHost().getConfiguration().global().setProperty(WISPAActivator.PROPERTY_PORT, args[0]);
        WISPAActivator.start(ServiceRegistry.getInstance());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> WISPAActivator.stop(ServiceRegistry.getInstance())));
        System.out.println("WISPA API on http://127.0.0.1:" + args[0] + "/settings and /messaging; Ctrl-C stops it");
    }
}
