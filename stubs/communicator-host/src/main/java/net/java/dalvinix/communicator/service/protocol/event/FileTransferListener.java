// Stand-in for the communicator host program (not rebuilt here): a listener for file transfers.
package net.java.dalvinix.communicator.service.protocol.event;

public interface FileTransferListener
{
    void fileTransferRequestReceived(FileTransferRequestEvent event);
    void fileTransferCreated(FileTransferCreatedEvent event);
    void statusChanged(FileTransferStatusChangeEvent event);
    void progressChanged(FileTransferProgressEvent event);
}
