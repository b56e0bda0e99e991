// Stand-in for the communicator host program (not rebuilt here): its service for the user's own display name and avatar.
package net.java.dalvinix.communicator.service.globaldisplaydetails;

import net.java.dalvinix.communicator.service.globaldisplaydetails.event.GlobalDisplayDetailsListener;
import org.jitsi.service.resources.BufferedImageFuture;

public interface GlobalDisplayDetailsService
{
    void addGlobalDisplayDetailsListener(GlobalDisplayDetailsListener listener);
    /** The avatar, or null if there is none. */
    BufferedImageFuture getGlobalDisplayAvatar();
}
