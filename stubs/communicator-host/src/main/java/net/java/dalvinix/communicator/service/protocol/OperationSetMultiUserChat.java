// Stand-in for the communicator host program (not rebuilt here): a protocol's group chats.
package net.java.dalvinix.communicator.service.protocol;

import java.util.List;

import net.java.dalvinix.communicator.service.protocol.event.ChatRoomCreatedListener;
import net.java.dalvinix.communicator.service.protocol.event.LocalUserChatRoomPresenceListener;

public interface OperationSetMultiUserChat
{
    void addPresenceListener(LocalUserChatRoomPresenceListener listener);
    void removePresenceListener(LocalUserChatRoomPresenceListener listener);
    void addChatRoomCreatedListener(ChatRoomCreatedListener listener);
    List<ChatRoom> getCurrentlyJoinedChatRooms();
    /** The room of that identifier, or null. */
    ChatRoom findRoom(String roomName) throws OperationFailedException, OperationNotSupportedException;
}
