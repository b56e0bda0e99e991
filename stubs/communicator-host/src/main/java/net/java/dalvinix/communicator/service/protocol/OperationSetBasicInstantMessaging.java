// Stand-in for the communicator host program (not rebuilt here): a protocol's one-to-one instant messages (and SMS).
package net.java.dalvinix.communicator.service.protocol;

import net.java.dalvinix.communicator.service.protocol.event.MessageListener;

public interface OperationSetBasicInstantMessaging
{
    void addMessageListener(MessageListener listener);
    void removeMessageListener(MessageListener listener);
    ImMessage createMessage(String content);
    /** Sends the message as an SMS to the number. */
    void sendInstantMessage(String smsNumber, ImMessage message);
    void sendInstantMessage(Contact to, ImMessage message);
}
