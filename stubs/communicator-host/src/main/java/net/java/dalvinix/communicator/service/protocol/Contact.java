// Stand-in for the communicator host program (not rebuilt here): a contact of a protocol provider.
package net.java.dalvinix.communicator.service.protocol;

public class Contact
{
    private final String mAddress;

    public Contact(String address)
    {
        mAddress = address;
    }

    public String getAddress()
    {
        return mAddress;
    }
}
