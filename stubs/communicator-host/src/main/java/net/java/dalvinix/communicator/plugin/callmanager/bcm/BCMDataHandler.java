// Stand-in for the communicator host program (not rebuilt here): the data of its business call manager plug-in, which reads a server that is not here.
package net.java.dalvinix.communicator.plugin.callmanager.bcm;

public class BCMDataHandler
{
    /** There is no call manager server here, so there is no data. */
    public static BCMDataHandler getInstance(Object listener)
    {
        throw new IllegalStateException("No call manager server");
    }

    public BCMData getBCMData()
    {
        return null;
    }

    public interface BCMData
    {
        boolean isDNDSubscribed();
    }
}
