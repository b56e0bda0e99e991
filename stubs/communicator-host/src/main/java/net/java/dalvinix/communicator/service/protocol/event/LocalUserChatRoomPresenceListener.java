// Stand-in for the communicator host program (not rebuilt here): a listener for the own user joining or leaving chat rooms.
package net.java.dalvinix.communicator.service.protocol.event;

public interface LocalUserChatRoomPresenceListener
{
    void localUserPresenceChanged(LocalUserChatRoomPresenceChangeEvent event);
}
