// Stand-in for the communicator host program (not rebuilt here): the base of its file transfers.
package net.java.dalvinix.communicator.service.protocol;

public abstract class AbstractFileTransfer implements FileTransfer
{
}
