// Stand-in for the communicator host program (not rebuilt here): its contact list, in memory.
package net.java.dalvinix.communicator.host;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.protocol.Contact;

public class HostContacts implements MetaContactListService
{
    private final String mAccountUniqueID;
    private final Map<MetaContact, String> mNumbers = new ConcurrentHashMap<>();

    /** @param accountUniqueID the account the contacts' IM contacts are on */
    public HostContacts(String accountUniqueID)
    {
        mAccountUniqueID = accountUniqueID;
    }

    public MetaContact add(String imAddress, String number)
    {
        MetaContact contact = new MetaContact(new Contact(imAddress));
        mNumbers.put(contact, number);
        return contact;
    }

    @Override
    public MetaContact findMetaContactByContact(String contactAddress, String accountUniqueID)
    {
        return mAccountUniqueID.equals(accountUniqueID) ? mNumbers.keySet().stream()
            .filter(c -> c.getIMContact().getAddress().equals(contactAddress)).findFirst().orElse(null) : null;
    }

    @Override
    public MetaContact findMetaContactForSmsNumber(String smsNumber)
    {
        List<MetaContact> contacts = findMetaContactByNumber(smsNumber);
        return contacts.isEmpty() ? null : contacts.get(0);
    }

    @Override
    public List<MetaContact> findMetaContactByNumber(String number)
    {
        return mNumbers.entrySet().stream().filter(e -> e.getValue().equals(number)).map(Map.Entry::getKey)
            .collect(Collectors.toList());
    }
}
