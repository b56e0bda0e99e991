// Stand-in for the communicator host program (not rebuilt here): a listener for the user's display name and avatar.
package net.java.dalvinix.communicator.service.globaldisplaydetails.event;

public interface GlobalDisplayDetailsListener
{
    void globalDisplayNameChanged(GlobalDisplayNameChangeEvent event);
    void globalDisplayAvatarChanged(GlobalAvatarChangeEvent event);
}
