// Stand-in for the communicator host program (not rebuilt here): a file transfer under way.
package net.java.dalvinix.communicator.service.protocol;

import java.io.File;

public interface FileTransfer
{
    int IN = 1;
    int OUT = 2;

    String getID();
    /** IN or OUT */
    int getDirection();
    Contact getContact();
    File getLocalFile();
    long getFileSize();
    long getTransferedBytes();
}
