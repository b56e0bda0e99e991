// Stand-in for the communicator host program (not rebuilt here): the failure to deliver a group chat message.
package net.java.dalvinix.communicator.service.protocol.event;

import java.util.Date;

import net.java.dalvinix.communicator.service.protocol.ChatRoom;

public class ChatRoomMessageDeliveryFailedEvent extends ChatRoomMessageEvent
{
    public ChatRoomMessageDeliveryFailedEvent(ChatRoom chatRoom, String uid, String roomIdentifier,
                                              String contactAddress, String content, Date timestamp,
                                              String subject)
    {
        super(chatRoom, uid, roomIdentifier, contactAddress, content, timestamp, 0, true, true, subject, false);
    }
}
