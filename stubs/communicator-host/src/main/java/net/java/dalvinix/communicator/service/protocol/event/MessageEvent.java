// Stand-in for the communicator host program (not rebuilt here): a message of its message history, or one sent or received.
package net.java.dalvinix.communicator.service.protocol.event;

import java.util.Date;

public class MessageEvent
{
    /** The event type of an instant message. */
    public static final int CHAT_MESSAGE = 1;
    /** The event type of an SMS. */
    public static final int SMS_MESSAGE = 3;

    private final String mUID;
    private final String mPeerIdentifier;
    private final String mContactAddress;
    private final String mContent;
    private final Date mTimestamp;
    private final int mEventType;
    private volatile boolean mMessageRead;
    private final boolean mFailed;

    /**
     * @param peerIdentifier the thread: the peer's address or number, or the room's identifier
     * @param contactAddress the author's address (the own account's address for a sent message)
     */
    public MessageEvent(String uid, String peerIdentifier, String contactAddress, String content, Date timestamp,
                        int eventType, boolean messageRead, boolean failed)
    {
        mUID = uid;
        mPeerIdentifier = peerIdentifier;
        mContactAddress = contactAddress;
        mContent = content;
        mTimestamp = timestamp;
        mEventType = eventType;
        mMessageRead = messageRead;
        mFailed = failed;
    }

    public String getUID()
    {
        return mUID;
    }

    public String getPeerIdentifier()
    {
        return mPeerIdentifier;
    }

    public String getContactAddress()
    {
        return mContactAddress;
    }

    public String getContent()
    {
        return mContent;
    }

    public Date getTimestamp()
    {
        return mTimestamp;
    }

    public int getEventType()
    {
        return mEventType;
    }

    public boolean isMessageRead()
    {
        return mMessageRead;
    }

    public void setMessageRead(boolean messageRead)
    {
        mMessageRead = messageRead;
    }

    public boolean isFailed()
    {
        return mFailed;
    }
}
