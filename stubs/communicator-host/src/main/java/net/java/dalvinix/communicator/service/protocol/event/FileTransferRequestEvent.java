// Stand-in for the communicator host program (not rebuilt here): a file offered by a contact.
package net.java.dalvinix.communicator.service.protocol.event;

import java.util.Date;

import net.java.dalvinix.communicator.service.protocol.IncomingFileTransferRequest;

public class FileTransferRequestEvent
{
    private final IncomingFileTransferRequest mRequest;
    private final Date mTimestamp;

    public FileTransferRequestEvent(IncomingFileTransferRequest request, Date timestamp)
    {
        mRequest = request;
        mTimestamp = timestamp;
    }

    public IncomingFileTransferRequest getRequest()
    {
        return mRequest;
    }

    public Date getTimestamp()
    {
        return mTimestamp;
    }
}
