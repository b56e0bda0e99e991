// Stand-in for the communicator host program (not rebuilt here): its services, on in-memory sample data, registered with the
// ServiceRegistry: the signed-in user Ann, her contact Bob, their chats and a file, a group chat, her settings.
package net.java.dalvinix.communicator.host;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dalvinix.communicator.impl.gui.main.presence.avatar.SelectAvatarService;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.CPCosGetterCallback;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.contactsource.ContactSourceService;
import net.java.dalvinix.communicator.service.database.schema.FileHistoryTable;
import net.java.dalvinix.communicator.service.filehistory.FileHistoryService;
import net.java.dalvinix.communicator.service.filehistory.FileRecord;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.event.GlobalDisplayDetailsListener;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.imageloader.ImageLoaderService;
import net.java.dalvinix.communicator.service.msghistory.MessageHistoryService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageEvent;
import net.java.dalvinix.communicator.service.protocol.event.OneToOneMessageEvent;
import net.java.dalvinix.communicator.util.ServiceRegistry;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ResourceService;

public class StandInHost
{
    public static final String OWN_ADDRESS = "ann@example.org";
    public static final String BOB = "bob@example.org";
    public static final String BOB_NUMBER = "+12125550100";
    public static final String ROOM = "team@conference.example.org";
    public static final String ACCOUNT_UID = "Jabber:" + OWN_ADDRESS;
    private static final String CONFIG_UTILS = "net.java.dalvinix.communicator.util.ConfigurationUtils.";
    private static final String URL_SERVICES = "net.java.dalvinix.communicator.impl.gui.main.urlservices.";

    private final HostConfiguration mConfiguration = new HostConfiguration();
    private final HostUI mUI = new HostUI();
    private final HostClassOfService mClassOfService = new HostClassOfService();
    private final List<String> mAnalytics = new CopyOnWriteArrayList<>();
    private final HostMessageHistory mMessageHistory = new HostMessageHistory();
    private final HostFileHistory mFileHistory = new HostFileHistory();
    private final HostJabberProvider mProvider;

    /** Registers the services, with the sample data, with ServiceRegistry.getInstance(). */
    public StandInHost()
    {
        mConfiguration.user().setProperty("net.java.dalvinix.communicator.impl.gui.main.presence.GLOBAL_DISPLAY_NAME",
            "Ann Example");
        mConfiguration.user().setProperty("net.java.dalvinix.communicator.impl.protocol.commportal.EAS_REGION", "EU");
        mConfiguration.global().setProperty("net.java.dalvinix.communicator.plugin.provisioning.auth.ACTIVE_USER",
            "2125550199");
        mConfiguration.global().setProperty("net.java.dalvinix.communicator.service.resources.JavaLocale", "en_GB");
        mConfiguration.user().setProperty(CONFIG_UTILS + "SUBSCRIBER_TYPE", "BusinessGroupLine");
        mConfiguration.user().setProperty(CONFIG_UTILS + "EAS_BUSINESS_GROUP", "Example Group");
        mConfiguration.user().setProperty(CONFIG_UTILS + "GROUP_LIST_LENGTH", "2");
        mConfiguration.user().setProperty(CONFIG_UTILS + "SMS_ENABLED", "true");
        mConfiguration.user().setProperty(URL_SERVICES + "crm.1.name", "Example CRM");
        mConfiguration.user().setProperty(URL_SERVICES + "crm.1.enabled", "true");
        mConfiguration.user().setProperty(URL_SERVICES + "crm.selectedservices", "1");

        AccountID account = new AccountID(ACCOUNT_UID, OWN_ADDRESS, true);
        mProvider = new HostJabberProvider(account, mMessageHistory, mFileHistory);
        HostContacts contacts = new HostContacts(ACCOUNT_UID);
        Contact bob = contacts.add(BOB, BOB_NUMBER).getIMContact();
        Date hourAgo = new Date(System.currentTimeMillis() - 3600_000);
        mMessageHistory.add(new OneToOneMessageEvent("m1", BOB, BOB, "Lunch?", hourAgo, MessageEvent.CHAT_MESSAGE,
            false, false));
        mMessageHistory.add(new OneToOneMessageEvent("m2", BOB, OWN_ADDRESS, "Yes, at one", hourAgo,
            MessageEvent.CHAT_MESSAGE, true, false));
        mFileHistory.put(new FileRecord(bob, true, hourAgo, new File(System.getProperty("java.io.tmpdir"),
            "no-such-dir/menu.pdf"), FileHistoryTable.STATUS.COMPLETED, "f1", true, 2048, 2048));
        HostJabberProvider.HostChatRoom room = mProvider.createRoom(ROOM, "Team", OWN_ADDRESS, BOB,
            "carol@example.org");
        mMessageHistory.add(new ChatRoomMessageEvent(room, "g1", ROOM, "carol@example.org", "Hello team", hourAgo,
            MessageEvent.CHAT_MESSAGE, false, false, "Team", false));

        Map<String, String> titles = Map.of("service.gui.GENERAL", "General", "service.gui.CALLS", "Calls",
            "service.gui.conf.CONFERENCES", "Conferences", "service.gui.CHAT", "Chat",
            "impl.neomedia.configform.AUDIO", "Audio", "impl.neomedia.configform.VIDEO", "Video",
            "service.gui.UC_SERVICES", "UC services");

        ServiceRegistry registry = ServiceRegistry.getInstance();
        registry.registerService(ConfigurationService.class, mConfiguration);
        registry.registerService(UIService.class, mUI);
        registry.registerService(SelectAvatarService.class, mUI);
        registry.registerService(ResourceService.class, key -> titles.getOrDefault(key, key));
        registry.registerService(AnalyticsService.class, new AnalyticsService()
        {
            @Override
            public void onEvent(AnalyticsEventType event)
            {
                mAnalytics.add(event.name());
            }

            @Override
            public void onEventWithIncrementingCount(AnalyticsEventType event, List<String> parameters)
            {
                mAnalytics.add(event.name());
            }
        });
        registry.registerService(ConferenceService.class, () -> mConfiguration.user().getBoolean(
            "net.java.dalvinix.communicator.service.conference.FULL_SERVICE_ENABLED", true));
        registry.registerService(ClassOfServiceService.class, mClassOfService);
        registry.registerService(ImageLoaderService.class, id -> id::getBytes);
        registry.registerService(GlobalDisplayDetailsService.class, new GlobalDisplayDetailsService()
        {
            /** The user's display details do not change here, so there is nothing to tell. */
            @Override
            public void addGlobalDisplayDetailsListener(GlobalDisplayDetailsListener listener)
            {
            }

            /** The user has no avatar of her own. */
            @Override
            public BufferedImageFuture getGlobalDisplayAvatar()
            {
                return null;
            }
        });
        registry.registerService(ContactSourceService.class, () -> 1);
        registry.registerService(MetaContactListService.class, contacts);
        registry.registerService(MessageHistoryService.class, mMessageHistory);
        registry.registerService(FileHistoryService.class, mFileHistory);
        registry.registerService(PhoneNumberUtilsService.class,
            number -> (number.startsWith("+") ? "+" : "") + number.replaceAll("[^0-9]", ""));
        registry.registerService(ProtocolProviderService.class, mProvider);
    }

    public HostConfiguration getConfiguration()
    {
        return mConfiguration;
    }

    public HostUI getUI()
    {
        return mUI;
    }

    public HostClassOfService getClassOfService()
    {
        return mClassOfService;
    }

    /** The analytics events, oldest first. */
    public List<String> getAnalytics()
    {
        return mAnalytics;
    }

    public HostMessageHistory getMessageHistory()
    {
        return mMessageHistory;
    }

    public HostFileHistory getFileHistory()
    {
        return mFileHistory;
    }

    public HostJabberProvider getProvider()
    {
        return mProvider;
    }

    /** The account's class of service; update() tells the callbacks of a change of its fields. */
    public static class HostClassOfService implements ClassOfServiceService, CPCos, CPCos.SubscribedMashups
    {
        public volatile boolean mClickToDialEnabled = true;
        public volatile boolean mClickToDialRemoteEnabled = true;
        /** "ecm" or "icm", or null if incoming call handling is not allowed */
        public volatile String mIchServiceLevel = "icm";
        public volatile boolean mBCMSubscribed;
        public volatile boolean mMessagingAllowed = true;
        public volatile boolean mCallJumpAllowed = true;
        public volatile boolean mConferenceAllowed = true;
        private final List<CPCosGetterCallback> mCallbacks = new CopyOnWriteArrayList<>();

        public void update()
        {
            mCallbacks.forEach(c -> c.onCosReceived(this));
        }

        @Override
        public void getClassOfService(CPCosGetterCallback callback)
        {
            mCallbacks.add(callback);
            callback.onCosReceived(this);
        }

        @Override
        public SubscribedMashups getSubscribedMashups()
        {
            return this;
        }

        @Override
        public boolean getMessagingAllowed()
        {
            return mMessagingAllowed;
        }

        @Override
        public boolean getClickToDialEnabled()
        {
            return mClickToDialEnabled;
        }

        @Override
        public boolean getClickToDialRemoteEnabled()
        {
            return mClickToDialRemoteEnabled;
        }

        @Override
        public boolean getIchAllowed()
        {
            return mIchServiceLevel != null;
        }

        @Override
        public String getIchServiceLevel()
        {
            return mIchServiceLevel;
        }

        @Override
        public boolean getBCMSubscribed()
        {
            return mBCMSubscribed;
        }

        @Override
        public boolean isCallJumpAllowed()
        {
            return mCallJumpAllowed;
        }

        @Override
        public boolean isConferenceAllowed()
        {
            return mConferenceAllowed;
        }
    }
}
