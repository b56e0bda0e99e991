package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.google.protobuf.MessageLite;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.java.dalvinix.communicator.plugin.wispa.connection.AbstractAPIConnector;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.Logger;

/**
 * The handler of one WISPA namespace. It takes the client's requests from the connector and runs their work in
 * the order they came on one action thread, which all handlers share. Work that comes before the services it
 * needs are there (canRunActions() false) waits in a queue until processQueuedActions() finds them there.
 */
public abstract class NamespaceHandler
{
    private static final Logger sLog = Logger.getLogger(NamespaceHandler.class);

    /** The action thread, shared by all handlers. */
    protected static final ActionThread sThreadingService = new ActionThread();

    /** The handler whose listeners are added, for each namespace. */
    private static final Map<WISPANamespace, NamespaceHandler> sHandlers = new ConcurrentHashMap<>();

    protected final AbstractAPIConnector mConnector;

    /** The work that waits for canRunActions(), oldest first. */
    private final List<WISPAProcessThread> mQueuedActions = new ArrayList<>();

    protected NamespaceHandler(AbstractAPIConnector connector)
    {
        mConnector = connector;
    }

    /**
     * @return the handler of the namespace whose listeners are added, or null
     */
    public static NamespaceHandler getHandler(WISPANamespace namespace)
    {
        return sHandlers.get(namespace);
    }

    public abstract WISPANamespace getNamespace();

    /**
     * @return whether the services that the work uses are there
     */
    protected abstract boolean canRunActions();

    /**
     * Logs a message that the connector has sent to the namespace's clients.
     */
    public abstract void logMessage(WISPAAction action, MessageLite message);

    /**
     * Runs the work on the action thread: now if canRunActions(), else once processQueuedActions() finds it true.
     */
    protected synchronized void ensureActionRuns(String name, WISPAProcessThread processThread)
    {
        mQueuedActions.add(processThread);
        sLog.debug("Action ", name, " waits for ", mQueuedActions.size() - 1, " queued actions");
        processQueuedActions();
    }

    /**
     * Hands the queued work to the action thread, in order, if canRunActions().
     */
    protected synchronized void processQueuedActions()
    {
        if (!canRunActions())
        {
            return;
        }
        for (WISPAProcessThread processThread : mQueuedActions)
        {
            sThreadingService.submit(getNamespace() + " action", processThread);
        }
        mQueuedActions.clear();
    }

    /**
     * Adds the handler's listeners to the connector. A handler adds its own requests after calling this.
     */
    public void addWispaEventListeners()
    {
        sHandlers.put(getNamespace(), this);
        mConnector.addEventListener(getNamespace(), WISPAAction.GET, this::handleGet);
        mConnector.addEventListener(getNamespace(), WISPAAction.UPDATE, this::handleUpdate);
        mConnector.addEventListener(getNamespace(), WISPAAction.ACTION, this::handleAction);
    }

    public void removeListeners()
    {
        mConnector.removeEventListener(getNamespace(), WISPAAction.GET);
        mConnector.removeEventListener(getNamespace(), WISPAAction.UPDATE);
        mConnector.removeEventListener(getNamespace(), WISPAAction.ACTION);
        sHandlers.remove(getNamespace(), this);
    }

    public void handleGet(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
    {
        handleUnsupported(WISPAAction.GET, args, ackSender);
    }

    public void handleUpdate(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
    {
        handleUnsupported(WISPAAction.UPDATE, args, ackSender);
    }

    public void handleAction(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
    {
        handleUnsupported(WISPAAction.ACTION, args, ackSender);
    }

    private void handleUnsupported(WISPAAction action, MultiTypeArgs args, AckRequest ackSender)
    {
        sLog.error(getNamespace(), " does not handle ", action, ", correlator: ", args.get(1));
        ackSender.sendAckData();
    }

    /**
     * One thread that runs the work handed to it in the order it came.
     */
    protected static class ActionThread
    {
        private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(r ->
        {
            Thread thread = new Thread(r, "WISPA action thread");
            thread.setDaemon(true);
            return thread;
        });

        public void submit(String name, WISPAProcessThread processThread)
        {
            mExecutor.execute(() ->
            {
                try
                {
                    processThread.run();
                }
                catch (RuntimeException e)
                {
                    sLog.error("Action ", name, " failed: ", e);
                }
            });
        }
    }
}
