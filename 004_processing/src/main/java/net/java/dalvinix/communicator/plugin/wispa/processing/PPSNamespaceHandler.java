/*
 * Lets a namespace handler follow the protocol providers whose protocol name is in the list given
 * at construction. handleProviderAdded and handleProviderRemoved are called as those providers
 * appear and go. Providers arrive by two routes, the ones already present when listeners are added
 * and later service-registry events. Both routes go through providerChanged, which filters them
 * and drops duplicates under this object's lock. removeListeners reports each tracked provider as
 * removed, so subclasses can undo what they set up for it.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.AbstractAPIConnector;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeListener;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceRegistry;

/**
 * A namespace handler that follows the host's protocol providers of some protocols: while its listeners are added,
 * it calls handleProviderAdded() for each such provider that is registered with the host, and
 * handleProviderRemoved() for each that goes.
 */
public abstract class PPSNamespaceHandler extends NamespaceHandler implements RegistrationStateChangeListener
{
    private static final Logger sLog = Logger.getLogger(PPSNamespaceHandler.class);

    /**
     * Matched against getProtocolName() with List.contains, so a name must be equal, case
     * included.
     */
    private final List<String> mProtocolNames;

    /**
     * The providers that have had handleProviderAdded without a matching handleProviderRemoved;
     * changed only inside the synchronized providerChanged.
     */
    private final List<ProtocolProviderService> mProviders = new ArrayList<>();

    /**
     * The registry reports services of every type; only protocol providers go further, with the
     * registered flag telling arrival from departure.
     */
    private final ServiceRegistry.ServiceListener mProviderListener = (type, service, registered) ->
    {
        if (type == ProtocolProviderService.class)
        {
            providerChanged((ProtocolProviderService) service, registered);
        }
    };

    protected PPSNamespaceHandler(AbstractAPIConnector connector, String[] protocolNames)
    {
        super(connector);
        mProtocolNames = Arrays.asList(protocolNames);
    }

    abstract void handleProviderAdded(ProtocolProviderService provider);

    abstract void handleProviderRemoved(ProtocolProviderService provider);

    @Override
    public void addWispaEventListeners()
    {
        // The service listener is added before existing providers are listed, so a provider
        // registered in between can be reported twice; providerChanged's contains check drops the
        // second report.
        super.addWispaEventListeners();
        ServiceRegistry context = WISPAActivator.getBundleContext();
        context.addServiceListener(mProviderListener);
        for (ProtocolProviderService provider : context.getServices(ProtocolProviderService.class))
        {
            providerChanged(provider, true);
        }
    }

    @Override
    public void removeListeners()
    {
        super.removeListeners();
        WISPAActivator.getBundleContext().removeServiceListener(mProviderListener);
        // Iterates over a copy, because providerChanged removes from mProviders; iterating the
        // list itself would throw ConcurrentModificationException.
        for (ProtocolProviderService provider : new ArrayList<>(mProviders))
        {
            providerChanged(provider, false);
        }
    }

    private synchronized void providerChanged(ProtocolProviderService provider, boolean registered)
    {
        // Returns when the state already matches the report. For registered=true on a tracked
        // provider, contains is true, equal to registered, so it returns; registered=false on an
        // untracked one gives false==false, so it also returns. Each provider therefore gets at
        // most one added call per removed call.
        if (!mProtocolNames.contains(provider.getProtocolName()) || mProviders.contains(provider) == registered)
        {
            return;
        }
        if (registered)
        {
            mProviders.add(provider);
            handleProviderAdded(provider);
        }
        else
        {
            mProviders.remove(provider);
            handleProviderRemoved(provider);
        }
    }

    @Override
    public void registrationStateChanged(RegistrationStateChangeEvent event)
    {
        // Only logs; it does not change the tracked providers.
        sLog.info(getNamespace(), ": ", event.getProvider().getProtocolName(), " provider registered: ",
                  event.isRegistered());
    }
}
