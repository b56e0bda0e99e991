// Stand-in for the communicator host program (not rebuilt here): an image.
package org.jitsi.service.resources;

public interface BufferedImageFuture
{
    byte[] getBytes();
}
