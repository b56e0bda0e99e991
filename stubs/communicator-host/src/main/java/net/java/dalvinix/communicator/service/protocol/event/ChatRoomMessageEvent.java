// Stand-in for the communicator host program (not rebuilt here): a message or status message of a group chat.
package net.java.dalvinix.communicator.service.protocol.event;

import java.util.Date;

import net.java.dalvinix.communicator.service.protocol.ChatRoom;

public class ChatRoomMessageEvent extends MessageEvent
{
    private final ChatRoom mChatRoom;
    private final String mSubject;
    private final boolean mConversationClosed;

    public ChatRoomMessageEvent(ChatRoom chatRoom, String uid, String roomIdentifier, String contactAddress,
                                String content, Date timestamp, int eventType, boolean messageRead,
                                boolean failed, String subject, boolean conversationClosed)
    {
        super(uid, roomIdentifier, contactAddress, content, timestamp, eventType, messageRead, failed);
        mChatRoom = chatRoom;
        mSubject = subject;
        mConversationClosed = conversationClosed;
    }

    /** The running room, or null for a message from the history of a room not joined now. */
    public ChatRoom getChatRoom()
    {
        return mChatRoom;
    }

    public String getSubject()
    {
        return mSubject;
    }

    public boolean isConversationClosed()
    {
        return mConversationClosed;
    }
}
