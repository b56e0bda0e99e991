// Stand-in for the communicator host program (not rebuilt here): the failure to deliver a one-to-one message; it carries no content.
package net.java.dalvinix.communicator.service.protocol.event;

import java.util.Date;

public class MessageFailedEvent extends MessageEvent
{
    public MessageFailedEvent(String uid, String peerIdentifier, String contactAddress, Date timestamp,
                              int eventType, boolean messageRead)
    {
        super(uid, peerIdentifier, contactAddress, null, timestamp, eventType, messageRead, true);
    }
}
