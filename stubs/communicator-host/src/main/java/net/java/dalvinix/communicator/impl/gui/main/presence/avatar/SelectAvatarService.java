// Stand-in for the communicator host program (not rebuilt here): its service that lets the user choose an avatar.
package net.java.dalvinix.communicator.impl.gui.main.presence.avatar;

public interface SelectAvatarService
{
    void handleChooseAvatar();
}
