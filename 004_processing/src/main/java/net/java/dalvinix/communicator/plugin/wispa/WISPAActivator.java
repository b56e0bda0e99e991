package net.java.dalvinix.communicator.plugin.wispa;

import java.util.List;

import net.java.dalvinix.communicator.impl.gui.main.presence.avatar.SelectAvatarService;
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
 * host's services, and to which it adds its own WISPAService.
 */
public class WISPAActivator
{
    private static ServiceRegistry sBundleContext;

    public static void start(ServiceRegistry bundleContext)
    {
        sBundleContext = bundleContext;
        bundleContext.registerService(WISPAService.class, new WISPAServiceImpl());
    }

    public static ServiceRegistry getBundleContext()
    {
        return sBundleContext;
    }

    public static WISPAService getWISPAService()
    {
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
