// Stand-in for the communicator host program (not rebuilt here): a change of the status of a file transfer.
package net.java.dalvinix.communicator.service.protocol.event;

import net.java.dalvinix.communicator.service.protocol.FileTransfer;

public class FileTransferStatusChangeEvent
{
    public static final int COMPLETED = 0;
    public static final int CANCELED = 1;
    public static final int IN_PROGRESS = 4;
    public static final int WAITING = 5;
    public static final int PREPARING = 6;

    private final FileTransfer mFileTransfer;
    private final int mOldStatus;
    private final int mNewStatus;

    public FileTransferStatusChangeEvent(FileTransfer fileTransfer, int oldStatus, int newStatus)
    {
        mFileTransfer = fileTransfer;
        mOldStatus = oldStatus;
        mNewStatus = newStatus;
    }

    public FileTransfer getFileTransfer()
    {
        return mFileTransfer;
    }

    public int getOldStatus()
    {
        return mOldStatus;
    }

    public int getNewStatus()
    {
        return mNewStatus;
    }
}
