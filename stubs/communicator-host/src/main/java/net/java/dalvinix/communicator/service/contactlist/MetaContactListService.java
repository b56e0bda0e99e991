// Stand-in for the communicator host program (not rebuilt here): its contact list.
package net.java.dalvinix.communicator.service.contactlist;

import java.util.List;

public interface MetaContactListService
{
    /** The contact whose protocol contact has that address on that account, or null. */
    MetaContact findMetaContactByContact(String contactAddress, String accountUniqueID);
    /** The contact that has that SMS number, or null. */
    MetaContact findMetaContactForSmsNumber(String smsNumber);
    List<MetaContact> findMetaContactByNumber(String number);
}
