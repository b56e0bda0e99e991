// Stand-in for the communicator host program (not rebuilt here): a listener for one-to-one messages.
package net.java.dalvinix.communicator.service.protocol.event;

public interface MessageListener
{
    void messageReceived(OneToOneMessageEvent event);
    void messageDelivered(OneToOneMessageEvent event);
    void messageDeliveryFailed(MessageFailedEvent event);
}
