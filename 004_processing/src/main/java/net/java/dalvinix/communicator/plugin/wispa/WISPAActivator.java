/*
 * Keeps the plug-in's state in static fields. start stores the registry first, since the
 * configuration lookup that gives the port reads it. It then registers a WISPAServiceImpl, builds
 * the socket.io connector, attaches the settings and messaging namespace handlers to it, and only
 * then starts it. stop removes both handlers' listeners and then stops the connector. Every getter
 * looks its service up in the stored registry on each call, so each one needs start to have stored
 * it.
 */
package net.java.dalvinix.communicator.plugin.wispa;

import java.util.List;

import net.java.dalvinix.communicator.impl.gui.main.presence.avatar.SelectAvatarService;
import net.java.dalvinix.communicator.plugin.wispa.connection.SocketIOAPIConnector;
import net.java.dalvinix.communicator.plugin.wispa.processing.MessagingNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.SettingsNamespaceHandler;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.contactsource.ContactSourceService;
import net.java.dalvinix.communicator.service.filehistory.FileHistoryService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.imageloader.ImageLoaderService;
import net.java.dalvinix.communicator.service.msghistory.MessageHistoryService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.ServiceRegistry;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceService;

/**
 * The WISPA plug-in's activator: the host starts it with its service registry, from which the plug-in takes the
 * host's services, and to which it adds its own WISPAService. It serves the socket.io API on 127.0.0.1, at the
 * port of the host's configuration (PROPERTY_PORT), until the host stops it.
 */
public class WISPAActivator
{
    /** The global configuration property of the socket.io API's port. */
    public static final String PROPERTY_PORT = "net.java.dalvinix.communicator.plugin.wispa.PORT";
    /**
     * Held as text because it serves as the default for getString. The value found is parsed with
     * Integer.parseInt, so a non-numeric port throws NumberFormatException out of start before the
     * connector exists.
     */
    private static final String DEFAULT_PORT = "8090";

    /**
     * Set by start and read by every lookup below; stop leaves it in place.
     */
    private static ServiceRegistry sBundleContext;
    /**
     * The connector the two namespace handlers are built on; start creates it and stop stops it.
     */
    private static SocketIOAPIConnector sConnector;
    private static SettingsNamespaceHandler sSettingsHandler;
    private static MessagingNamespaceHandler sMessagingHandler;

    public static void start(ServiceRegistry bundleContext)
    {
        sBundleContext = bundleContext;
        // Registered before the connector is built, so it is in the registry before the API begins
        // serving.
        bundleContext.registerService(WISPAService.class, new WISPAServiceImpl());
        sConnector = new SocketIOAPIConnector(
            Integer.parseInt(getConfigurationService().global().getString(PROPERTY_PORT, DEFAULT_PORT)));
        sSettingsHandler = new SettingsNamespaceHandler(sConnector);
        // Each handler adds its listeners before sConnector.start, so both are in place when
        // serving begins.
        sSettingsHandler.addWispaEventListeners();
        sMessagingHandler = new MessagingNamespaceHandler(sConnector);
        sMessagingHandler.addWispaEventListeners();
        sConnector.start();
    }

    public static void stop(ServiceRegistry bundleContext)
    {
        // Listeners come off before the connector stops, the reverse of the order in start.
        sSettingsHandler.removeListeners();
        sMessagingHandler.removeListeners();
        sConnector.stop();
    }

    public static ServiceRegistry getBundleContext()
    {
        return sBundleContext;
    }

    public static WISPAService getWISPAService()
    {
        // Looked up in the registry on each call rather than held in a field.
        return ServiceUtils.getService(sBundleContext, WISPAService.class);
    }

    public static ConferenceService getConferenceService()
    {
        return ServiceUtils.getService(sBundleContext, ConferenceService.class);
    }

    public static UIService getUIService()
    {
        return ServiceUtils.getService(sBundleContext, UIService.class);
    }

    public static AnalyticsService getAnalyticsService()
    {
        return ServiceUtils.getService(sBundleContext, AnalyticsService.class);
    }

    public static ConfigurationService getConfigurationService()
    {
        return ServiceUtils.getService(sBundleContext, ConfigurationService.class);
    }

    public static ImageLoaderService getImageLoaderService()
    {
        return ServiceUtils.getService(sBundleContext, ImageLoaderService.class);
    }

    public static GlobalDisplayDetailsService getGlobalDisplayDetailsService()
    {
        return ServiceUtils.getService(sBundleContext, GlobalDisplayDetailsService.class);
    }

    public static ClassOfServiceService getClassOfServiceService()
    {
        return ServiceUtils.getService(sBundleContext, ClassOfServiceService.class);
    }

    public static SelectAvatarService getSelectAvatarService()
    {
        return ServiceUtils.getService(sBundleContext, SelectAvatarService.class);
    }

    public static ResourceService getResourceService()
    {
        return ServiceUtils.getService(sBundleContext, ResourceService.class);
    }

    public static List<ContactSourceService> getContactSources()
    {
        // Unlike the other getters, this asks the registry for every registered
        // ContactSourceService, as a list.
        return sBundleContext.getServices(ContactSourceService.class);
    }

    public static MetaContactListService getMetaContactListService()
    {
        return ServiceUtils.getService(sBundleContext, MetaContactListService.class);
    }

    public static PhoneNumberUtilsService getPhoneNumberUtilsService()
    {
        return ServiceUtils.getService(sBundleContext, PhoneNumberUtilsService.class);
    }

    public static MessageHistoryService getMessageHistoryService()
    {
        return ServiceUtils.getService(sBundleContext, MessageHistoryService.class);
    }

    public static FileHistoryService getFileHistoryService()
    {
        return ServiceUtils.getService(sBundleContext, FileHistoryService.class);
    }
}
