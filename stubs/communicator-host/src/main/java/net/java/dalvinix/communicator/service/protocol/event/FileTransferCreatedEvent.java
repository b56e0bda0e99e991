// Stand-in for the communicator host program (not rebuilt here): a file transfer that has started.
package net.java.dalvinix.communicator.service.protocol.event;

import java.util.Date;

import net.java.dalvinix.communicator.service.protocol.FileTransfer;

public class FileTransferCreatedEvent
{
    private final FileTransfer mFileTransfer;
    private final Date mTimestamp;

    public FileTransferCreatedEvent(FileTransfer fileTransfer, Date timestamp)
    {
        mFileTransfer = fileTransfer;
        mTimestamp = timestamp;
    }

    public FileTransfer getFileTransfer()
    {
        return mFileTransfer;
    }

    public Date getTimestamp()
    {
        return mTimestamp;
    }
}
