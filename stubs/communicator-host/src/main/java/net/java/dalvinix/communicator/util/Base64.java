// Stand-in for the communicator host program (not rebuilt here): its Base64 encoder.
package net.java.dalvinix.communicator.util;

public class Base64
{
    /** The Base64 text of the bytes, as bytes. */
    public static byte[] encode(byte[] data)
    {
        return java.util.Base64.getEncoder().encode(data);
    }
}
