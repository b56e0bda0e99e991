// Stand-in for the communicator host program (not rebuilt here): an instant message to send.
package net.java.dalvinix.communicator.service.protocol;

public class ImMessage
{
    private final String mContent;

    public ImMessage(String content)
    {
        mContent = content;
    }

    public String getContent()
    {
        return mContent;
    }
}
