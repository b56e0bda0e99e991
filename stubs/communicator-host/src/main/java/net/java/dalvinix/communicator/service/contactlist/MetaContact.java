// Stand-in for the communicator host program (not rebuilt here): a contact of its contact list.
package net.java.dalvinix.communicator.service.contactlist;

import net.java.dalvinix.communicator.service.protocol.Contact;

public class MetaContact
{
    private final Contact mIMContact;

    public MetaContact(Contact imContact)
    {
        mIMContact = imContact;
    }

    public Contact getIMContact()
    {
        return mIMContact;
    }
}
