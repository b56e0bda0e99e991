// Stand-in for the communicator host program (not rebuilt here): a listener for a protocol provider's sign-in state.
package net.java.dalvinix.communicator.service.protocol.event;

public interface RegistrationStateChangeListener
{
    void registrationStateChanged(RegistrationStateChangeEvent event);
}
