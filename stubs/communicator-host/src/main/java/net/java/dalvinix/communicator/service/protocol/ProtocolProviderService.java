// Stand-in for the communicator host program (not rebuilt here): a protocol provider: one account on one protocol.
package net.java.dalvinix.communicator.service.protocol;

import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeListener;

public interface ProtocolProviderService
{
    /** For example "Jabber". */
    String getProtocolName();
    AccountID getAccountID();
    /** The operation set of that type, or null if the protocol has none. */
    <T> T getOperationSet(Class<T> type);
    void addRegistrationStateChangeListener(RegistrationStateChangeListener listener);
    void removeRegistrationStateChangeListener(RegistrationStateChangeListener listener);
}
