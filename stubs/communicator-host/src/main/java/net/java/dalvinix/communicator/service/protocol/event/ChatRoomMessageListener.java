// Stand-in for the communicator host program (not rebuilt here): a listener for a chat room's messages.
package net.java.dalvinix.communicator.service.protocol.event;

public interface ChatRoomMessageListener
{
    void messageReceived(ChatRoomMessageEvent event);
    void messageDelivered(ChatRoomMessageEvent event);
    void messageDeliveryFailed(ChatRoomMessageDeliveryFailedEvent event);
}
