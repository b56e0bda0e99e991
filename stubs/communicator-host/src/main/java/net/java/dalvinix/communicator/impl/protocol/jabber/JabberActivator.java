// Stand-in for the communicator host program (not rebuilt here): its Jabber protocol bundle.
package net.java.dalvinix.communicator.impl.protocol.jabber;

public class JabberActivator
{
    /** The first field of a group chat status message's content. */
    public enum GroupMembershipAction
    {
        joined, left, banned
    }
}
