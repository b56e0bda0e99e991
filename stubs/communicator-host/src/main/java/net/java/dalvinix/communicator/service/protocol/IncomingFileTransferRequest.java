// Stand-in for the communicator host program (not rebuilt here): a file that a contact offers to send.
package net.java.dalvinix.communicator.service.protocol;

public interface IncomingFileTransferRequest
{
    String getID();
    String getFileName();
    Contact getSender();
    long getFileSize();
}
