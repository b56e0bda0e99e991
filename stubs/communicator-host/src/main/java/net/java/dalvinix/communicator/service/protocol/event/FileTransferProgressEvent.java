// Stand-in for the communicator host program (not rebuilt here): the progress of a file transfer.
package net.java.dalvinix.communicator.service.protocol.event;

import net.java.dalvinix.communicator.service.protocol.FileTransfer;

public class FileTransferProgressEvent
{
    private final FileTransfer mFileTransfer;
    private final long mProgress;

    public FileTransferProgressEvent(FileTransfer fileTransfer, long progress)
    {
        mFileTransfer = fileTransfer;
        mProgress = progress;
    }

    public FileTransfer getFileTransfer()
    {
        return mFileTransfer;
    }

    public long getProgress()
    {
        return mProgress;
    }
}
