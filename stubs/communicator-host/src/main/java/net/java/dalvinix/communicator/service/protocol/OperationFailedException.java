// Stand-in for the communicator host program (not rebuilt here): the failure of a protocol operation.
package net.java.dalvinix.communicator.service.protocol;

public class OperationFailedException extends Exception
{
    public OperationFailedException(String message)
    {
        super(message);
    }
}
