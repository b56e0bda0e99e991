// Stand-in for the communicator host program (not rebuilt here): a change of a chat room property, such as its subject.
package net.java.dalvinix.communicator.service.protocol.event;

import net.java.dalvinix.communicator.service.protocol.ChatRoom;

public class ChatRoomPropertyChangeEvent
{
    private final ChatRoom mSourceChatRoom;

    public ChatRoomPropertyChangeEvent(ChatRoom sourceChatRoom)
    {
        mSourceChatRoom = sourceChatRoom;
    }

    public ChatRoom getSourceChatRoom()
    {
        return mSourceChatRoom;
    }
}
