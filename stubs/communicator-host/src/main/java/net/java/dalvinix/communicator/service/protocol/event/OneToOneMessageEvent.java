// Stand-in for the communicator host program (not rebuilt here): a one-to-one IM or SMS.
package net.java.dalvinix.communicator.service.protocol.event;

import java.util.Date;

public class OneToOneMessageEvent extends MessageEvent
{
    public OneToOneMessageEvent(String uid, String peerIdentifier, String contactAddress, String content,
                                Date timestamp, int eventType, boolean messageRead, boolean failed)
    {
        super(uid, peerIdentifier, contactAddress, content, timestamp, eventType, messageRead, failed);
    }
}
