// Stand-in for the communicator host program (not rebuilt here): its hashing of personal data for log lines.
package org.jitsi.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class Hasher
{
    /** A short hash that stands for the value in a log line. */
    public static String logHasher(String value)
    {
        if (value == null)
        {
            return "null";
        }
        try
        {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash, 0, 6);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
