// Stand-in for the communicator host program (not rebuilt here): a group chat room.
package net.java.dalvinix.communicator.service.protocol;

import java.util.List;

import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageListener;

public interface ChatRoom
{
    Object getIdentifier();
    String getSubject();
    List<ChatRoomMember> getMembers();
    boolean isJoined();
    boolean isMuted();
    void toggleMute();
    void sendMessage(ImMessage message, boolean isClosedChat) throws OperationFailedException;
    void addMessageListener(ChatRoomMessageListener listener);
    void removeMessageListener(ChatRoomMessageListener listener);
}
