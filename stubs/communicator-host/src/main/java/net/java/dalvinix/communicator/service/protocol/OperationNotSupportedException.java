// Stand-in for the communicator host program (not rebuilt here): a protocol operation that the protocol does not support.
package net.java.dalvinix.communicator.service.protocol;

public class OperationNotSupportedException extends Exception
{
    public OperationNotSupportedException(String message)
    {
        super(message);
    }
}
