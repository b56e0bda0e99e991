package net.java.dalvinix.communicator.plugin.wispa.connection;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;

/**
 * The connector as a socket.io server on this machine's loopback address. Each WISPANamespace is the socket.io
 * namespace "/" + its name in lower case ("/settings", "/messaging"), and each WISPAAction the event of its name in
 * lower case ("get", "list", "create", "update", "delete", "action"; "data", "data_list", "deleted", "motion").
 * Clients speak socket.io protocol 4 over Engine.IO 3 (socket.io client 2.x), whose binary data netty-socketio
 * sends as it should.
 */
public class SocketIOAPIConnector extends AbstractAPIConnector
{
    private final SocketIOServer mServer;

    public SocketIOAPIConnector(int port)
    {
        Configuration configuration = new Configuration();
        configuration.setHostname("127.0.0.1");
        configuration.setPort(port);
        mServer = new SocketIOServer(configuration);
        for (WISPANamespace namespace : WISPANamespace.values())
        {
            SocketIONamespace socketIONamespace = mServer.addNamespace(namespaceName(namespace));
            for (WISPAAction action : WISPAAction.values())
            {
                socketIONamespace.addMultiTypeEventListener(eventName(action),
                    (client, args, ackSender) ->
                        onRequest(namespace, action, client, withoutFrameType(args), ackSender),
                    byte[].class, String.class);
            }
        }
    }

    public void start()
    {
        mServer.start();
    }

    public void stop()
    {
        mServer.stop();
    }

    @Override
    protected void emit(WISPANamespace namespace, WISPAAction action, byte[] data)
    {
        mServer.getNamespace(namespaceName(namespace)).getBroadcastOperations().sendEvent(eventName(action), data);
    }

    /**
     * netty-socketio hands on a binary argument of an Engine.IO 3 client with the frame's message type (4) in front.
     * No protobuf message starts with that byte (it would be field 0), so a leading 4 is that type and is dropped.
     */
    private static MultiTypeArgs withoutFrameType(MultiTypeArgs args)
    {
        List<Object> list = new ArrayList<>(args.getArgs());
        if (!list.isEmpty() && list.get(0) instanceof byte[])
        {
            byte[] data = (byte[]) list.get(0);
            if (data.length > 0 && data[0] == 4)
            {
                list.set(0, Arrays.copyOfRange(data, 1, data.length));
            }
        }
        return new MultiTypeArgs(list);
    }

    private static String namespaceName(WISPANamespace namespace)
    {
        return "/" + namespace.name().toLowerCase(Locale.ROOT);
    }

    private static String eventName(WISPAAction action)
    {
        return action.name().toLowerCase(Locale.ROOT);
    }
}
