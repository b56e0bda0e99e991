// Stand-in for the communicator host program (not rebuilt here): a change of a protocol provider's sign-in state.
package net.java.dalvinix.communicator.service.protocol.event;

import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;

public class RegistrationStateChangeEvent
{
    private final ProtocolProviderService mProvider;
    private final boolean mRegistered;

    public RegistrationStateChangeEvent(ProtocolProviderService provider, boolean registered)
    {
        mProvider = provider;
        mRegistered = registered;
    }

    public ProtocolProviderService getProvider()
    {
        return mProvider;
    }

    public boolean isRegistered()
    {
        return mRegistered;
    }
}
