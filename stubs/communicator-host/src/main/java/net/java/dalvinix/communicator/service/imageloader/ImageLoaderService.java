// Stand-in for the communicator host program (not rebuilt here): its service that loads its own images.
package net.java.dalvinix.communicator.service.imageloader;

import org.jitsi.service.resources.BufferedImageFuture;

public interface ImageLoaderService
{
    String DEFAULT_USER_PHOTO = "service.gui.DEFAULT_USER_PHOTO";

    BufferedImageFuture getImage(String imageId);
}
