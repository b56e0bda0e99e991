// Stand-in for the communicator host program (not rebuilt here): a source of contacts (type 1 is LDAP).
package net.java.dalvinix.communicator.service.contactsource;

public interface ContactSourceService
{
    int getType();
}
