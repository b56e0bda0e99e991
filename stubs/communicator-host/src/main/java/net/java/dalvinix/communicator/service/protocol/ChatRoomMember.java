// Stand-in for the communicator host program (not rebuilt here): a member of a chat room.
package net.java.dalvinix.communicator.service.protocol;

public class ChatRoomMember
{
    private final String mContactAddress;

    public ChatRoomMember(String contactAddress)
    {
        mContactAddress = contactAddress;
    }

    public String getContactAddressAsString()
    {
        return mContactAddress;
    }
}
