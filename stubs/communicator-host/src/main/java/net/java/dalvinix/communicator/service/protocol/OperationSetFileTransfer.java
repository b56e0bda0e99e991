// Stand-in for the communicator host program (not rebuilt here): a protocol's file transfers.
package net.java.dalvinix.communicator.service.protocol;

import java.io.File;

import net.java.dalvinix.communicator.service.protocol.event.FileTransferListener;

public interface OperationSetFileTransfer
{
    void addFileTransferListener(FileTransferListener listener);
    void removeFileTransferListener(FileTransferListener listener);
    /** Sends the file; a transfer ID resends that earlier transfer, null starts a new one. */
    FileTransfer sendFile(Contact to, String filePath, String transferId);
    void acceptFileTransfer(String transferId);
    void cancelFileTransfer(String transferId);
    /** The stored thumbnail of the transfer, or null. */
    byte[] getThumbnail(String transferId);
    byte[] createThumbnail(File file);
}
