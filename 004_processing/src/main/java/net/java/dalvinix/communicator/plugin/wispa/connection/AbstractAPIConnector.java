package net.java.dalvinix.communicator.plugin.wispa.connection;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.listener.MultiTypeEventListener;
import com.google.protobuf.MessageLite;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.java.dalvinix.communicator.plugin.wispa.processing.NamespaceHandler;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.Logger;

/**
 * The WISPA clients' connection. A client's request in a namespace goes to the listener added for its action, with
 * the arguments [protobuf bytes, correlator]; a push goes to all clients of the namespace as the protobuf bytes.
 */
public abstract class AbstractAPIConnector
{
    private static final Logger sLog = Logger.getLogger(AbstractAPIConnector.class);

    private final Map<String, MultiTypeEventListener> mListeners = new ConcurrentHashMap<>();

    /**
     * Sets the listener of the action's requests in the namespace, in place of any earlier one.
     */
    public void addEventListener(WISPANamespace namespace, WISPAAction action, MultiTypeEventListener listener)
    {
        mListeners.put(namespace + "/" + action, listener);
    }

    public void removeEventListener(WISPANamespace namespace, WISPAAction action)
    {
        mListeners.remove(namespace + "/" + action);
    }

    /**
     * Sends the message to the namespace's clients as the action, and has the namespace's handler log it.
     */
    public void sendEvent(WISPANamespace namespace, WISPAAction action, MessageLite message)
    {
        emit(namespace, action, message.toByteArray());
        NamespaceHandler handler = NamespaceHandler.getHandler(namespace);
        if (handler != null)
        {
            handler.logMessage(action, message);
        }
    }

    /**
     * Hands a client's request to the listener of its action; one with no listener is acked and dropped.
     */
    protected void onRequest(WISPANamespace namespace, WISPAAction action, SocketIOClient client,
                             MultiTypeArgs args, AckRequest ackSender) throws Exception
    {
        MultiTypeEventListener listener = mListeners.get(namespace + "/" + action);
        if (listener == null)
        {
            sLog.warn("No listener for ", namespace, " ", action);
            ackSender.sendAckData();
            return;
        }
        listener.onData(client, args, ackSender);
    }

    /**
     * Sends the bytes to the namespace's clients as the action.
     */
    protected abstract void emit(WISPANamespace namespace, WISPAAction action, byte[] data);
}
