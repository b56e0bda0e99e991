// Stand-in for the communicator host program (not rebuilt here): the file transfers its Jabber protocol has under way.
package net.java.dalvinix.communicator.impl.protocol.jabber;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ActiveFileTransferStore
{
    private static final Map<String, Object> sTransfers = new ConcurrentHashMap<>();

    /** An IncomingFileTransferRequest or a FileTransfer, or null. */
    public static Object getFileTransferByID(String id)
    {
        return sTransfers.get(id);
    }

    public static void addFileTransfer(String id, Object transfer)
    {
        sTransfers.put(id, transfer);
    }

    public static void removeFileTransfer(String id)
    {
        sTransfers.remove(id);
    }
}
