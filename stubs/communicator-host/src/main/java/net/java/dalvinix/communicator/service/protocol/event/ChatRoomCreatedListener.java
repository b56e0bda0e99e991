// Stand-in for the communicator host program (not rebuilt here): a listener for new chat rooms.
package net.java.dalvinix.communicator.service.protocol.event;

import net.java.dalvinix.communicator.service.protocol.ChatRoom;

public interface ChatRoomCreatedListener
{
    void chatRoomCreated(ChatRoom room);
}
