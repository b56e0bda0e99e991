// Stand-in for the communicator host program (not rebuilt here): the own user joining or leaving a chat room.
package net.java.dalvinix.communicator.service.protocol.event;

import net.java.dalvinix.communicator.service.protocol.ChatRoom;

public class LocalUserChatRoomPresenceChangeEvent
{
    private final ChatRoom mChatRoom;

    public LocalUserChatRoomPresenceChangeEvent(ChatRoom chatRoom)
    {
        mChatRoom = chatRoom;
    }

    public ChatRoom getChatRoom()
    {
        return mChatRoom;
    }
}
