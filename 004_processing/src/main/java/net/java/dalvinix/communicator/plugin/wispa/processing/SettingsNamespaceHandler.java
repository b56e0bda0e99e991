/*
 * Serves the settings namespace of a WISPA socket connection by showing settings-related UI for
 * action messages and by pushing a full Settings protobuf snapshot as a DATA event. Incoming
 * action, get and update messages are acknowledged at once, and the real work is wrapped in a
 * WISPAProcessThread and passed to ensureActionRuns. Each snapshot is rebuilt from five builder
 * methods that read configuration, static service references and class-of-service fields cached on
 * the instance. The constructor fills the static references through two service callbacks, and
 * canRunActions reports whether the references that actions need are set yet. Display name,
 * avatar, class of service, call manager state and watched URL-service properties all lead to a
 * resend through notifyUpdateSettings.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.metaswitch.max.wispa.SettingsOuterClass.BGLineType;
import com.metaswitch.max.wispa.SettingsOuterClass.CallManagerType;
import com.metaswitch.max.wispa.SettingsOuterClass.CallSettings;
import com.metaswitch.max.wispa.SettingsOuterClass.ClickToDialType;
import com.metaswitch.max.wispa.SettingsOuterClass.GeneralSettings;
import com.metaswitch.max.wispa.SettingsOuterClass.MeetingsSettings;
import com.metaswitch.max.wispa.SettingsOuterClass.MessagingSettings;
import com.metaswitch.max.wispa.SettingsOuterClass.Settings;
import com.metaswitch.max.wispa.SettingsOuterClass.SettingsAction;
import com.metaswitch.max.wispa.SettingsOuterClass.SettingsTab;
import com.metaswitch.max.wispa.SettingsOuterClass.WebAppIntegrationsSettings;

import net.java.dalvinix.communicator.impl.gui.main.ServiceType;
import net.java.dalvinix.communicator.impl.gui.main.account.NewAccountDialog;
import net.java.dalvinix.communicator.impl.gui.main.presence.avatar.SelectAvatarService;
import net.java.dalvinix.communicator.plugin.callmanager.bcm.BCMDataHandler;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.AbstractAPIConnector;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.CPCosGetterCallback;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.contactsource.ContactSourceService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.event.GlobalAvatarChangeEvent;
import net.java.dalvinix.communicator.service.globaldisplaydetails.event.GlobalDisplayDetailsListener;
import net.java.dalvinix.communicator.service.globaldisplaydetails.event.GlobalDisplayNameChangeEvent;
import net.java.dalvinix.communicator.service.gui.ConfigurationContainer;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.gui.UrlCreatorEnum;
import net.java.dalvinix.communicator.service.imageloader.ImageLoaderService;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.Base64;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.account.AccountUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.util.Hasher;

/**
 * Implements GlobalDisplayDetailsListener and CPCosGetterCallback so that the display details
 * service and the class-of-service lookup can call back into this handler, and every one of those
 * callbacks ends in notifyUpdateSettings.
 */
public class SettingsNamespaceHandler
    extends NamespaceHandler
    implements GlobalDisplayDetailsListener, CPCosGetterCallback
{
    private static final Logger sLog = Logger.getLogger(SettingsNamespaceHandler.class);

    /**
     * Used both to register and remove the event listeners and as the namespace of every DATA
     * event sent, so incoming and outgoing messages share the same namespace.
     */
    private static final WISPANamespace NAMESPACE = WISPANamespace.SETTINGS;

    /**
     * Read from the user configuration scope when the general settings are built, giving the
     * display name sent to the client.
     */
    private static final String GLOBAL_DISPLAY_NAME =
        "net.java.dalvinix.communicator.impl.gui.main.presence.GLOBAL_DISPLAY_NAME";

    /**
     * Read from the global configuration scope, not the user scope, to give the account number
     * placed in the general settings.
     */
    private static final String PROPERTY_ACTIVE_USER =
        "net.java.dalvinix.communicator.plugin.provisioning.auth.ACTIVE_USER";
    /**
     * Read from the user scope with DEFAULT_EAS_REGION as the fallback, so a missing property is
     * sent as "US" and not left empty.
     */
    private static final String PROPERTY_EAS_REGION =
        "net.java.dalvinix.communicator.impl.protocol.commportal.EAS_REGION";
    /**
     * Read from the global scope and copied unchanged into the general settings as the locale.
     */
    private static final String PROPERTY_JAVA_LOCALE =
        "net.java.dalvinix.communicator.service.resources.JavaLocale";

    private static final String DEFAULT_EAS_REGION = "US";

    /**
     * These five fields cache class-of-service results between snapshots, and their defaults are
     * what gets sent until onCosReceived first runs. mCallManagerType has a second writer,
     * notifyUpdateSettings(Object), which changes it on BCM do-not-disturb updates.
     */
    private ClickToDialType mClickToDialType = ClickToDialType.CTD_NONE;
    private CallManagerType mCallManagerType = CallManagerType.NONE;
    private boolean mCallJumpEnabled = false;
    private boolean mVoicemailEnabled = false;
    private boolean mNseriesConfEnabled = false;

    /**
     * Reference to service objects
     */
    private static UIService sUIService;
    /**
     * Like sUIService above, these fields are static, so every handler instance shares them and a
     * later constructor's callback overwrites them. Each one stays null until its service callback
     * assigns it, which is why canRunActions checks them and the change-avatar action tests
     * sSelectAvatarService before using it.
     */
    private static ConferenceService sConferenceService;
    private static SelectAvatarService sSelectAvatarService;
    private static ConfigurationService sConfigurationService;
    private static ImageLoaderService sImageLoaderService;
    private static GlobalDisplayDetailsService sGlobalDisplayDetailsService;
    private static ClassOfServiceService sClassOfServiceService;
    private static AnalyticsService sAnalyticsService;

    /**
    * Constructor.
    * @param connector the API connector used to send/receive messages for the current namespace
    */
    public SettingsNamespaceHandler(AbstractAPIConnector connector)
    {
        super(connector);

        // Wait for the required services to be registered to set our service references.
        ServiceUtils.MultiServiceCallback listener = new ServiceUtils.MultiServiceCallback()
        {
            @Override
            public void onServicesRegistered()
            {
                // Runs only once all seven services requested below are registered, so none of
                // these getters is called before its service exists.
                sConferenceService = WISPAActivator.getConferenceService();
                sUIService = WISPAActivator.getUIService();
                sAnalyticsService = WISPAActivator.getAnalyticsService();
                sConfigurationService = WISPAActivator.getConfigurationService();
                sImageLoaderService = WISPAActivator.getImageLoaderService();
                sGlobalDisplayDetailsService = WISPAActivator.getGlobalDisplayDetailsService();
                // Registering as a listener makes display name and avatar changes arrive at
                // globalDisplayNameChanged and globalDisplayAvatarChanged, and both of those
                // resend the settings.
                sGlobalDisplayDetailsService.addGlobalDisplayDetailsListener(SettingsNamespaceHandler.this);
                sClassOfServiceService = WISPAActivator.getClassOfServiceService();
                // Passes this handler as the callback, so the class of service arrives in
                // onCosReceived, which fills the cached call fields and pushes a snapshot.
                sClassOfServiceService.getClassOfService(SettingsNamespaceHandler.this);

                // Register for urls updates from admin portal - slightly over the top but a backdoor to check for URL changes.
                String[] serviceCategories = {"crm", "webconf", "collab"};
                String[] propertySuffixes = { "enabled", "name" };
                // With three categories, five indices and two suffixes, the nested loops add 30
                // listeners, and with the selectedservices key below each category adds one more,
                // for 33 listeners in all.
                for (String serviceCategory : serviceCategories)
                {
                    String basePrefix = "net.java.dalvinix.communicator.impl.gui.main.urlservices."
                                                                                + serviceCategory + ".";
                    // Indices 1 to 5 are watched for each category and suffix, for example
                    // "net.java.dalvinix.communicator.impl.gui.main.urlservices.crm.3.name". Any change
                    // to one of them resends the full settings.
                    for (int index = 1; index <= 5; index++)
                    {
                        for (String propertySuffix : propertySuffixes)
                        {
                            String property = basePrefix + index + "." + propertySuffix;
                            sConfigurationService.user().addPropertyChangeListener(property,
                                evt -> { notifyUpdateSettings(); });
                        }
                    }
                    // Watches the selection key of each category, for example
                    // "net.java.dalvinix.communicator.impl.gui.main.urlservices.crm.selectedservices",
                    // because the chosen service names appear in the web app integrations section.
                    sConfigurationService.user()
                        .addPropertyChangeListener(basePrefix + "selectedservices", evt -> { notifyUpdateSettings(); });
                }
                // Called only after every reference above is assigned, so work started by
                // processQueuedActions can already use these services.
                processQueuedActions();
            }
        };

        // SelectAvatarService is requested by a separate call below, so the references set by this
        // callback do not have to wait for it.
        ServiceUtils.getServices(WISPAActivator.getBundleContext(),
                        new Class[]{ConferenceService.class,
                                    UIService.class,
                                    ConfigurationService.class,
                                    ImageLoaderService.class,
                                    GlobalDisplayDetailsService.class,
                                    ClassOfServiceService.class,
                                    AnalyticsService.class}, listener);

        ServiceUtils.MultiServiceCallback selectAvatarListener = new ServiceUtils.MultiServiceCallback()
        {
            @Override
            public void onServicesRegistered()
            {
                // Like the other callback, this one assigns its reference first and only then
                // calls processQueuedActions, so queued work can see the avatar service.
                sSelectAvatarService = WISPAActivator.getSelectAvatarService();
                processQueuedActions();
            }
        };

        ServiceUtils.getServices(WISPAActivator.getBundleContext(),
                                 new Class[]{SelectAvatarService.class},
                                 selectAvatarListener);
    }

    /**
     * Argument 0 carries the serialized SettingsAction bytes, and argument 1 carries the
     * correlator, which is only logged.
     */
    @Override
    public void handleAction(final SocketIOClient client,
                             final MultiTypeArgs args,
                             final AckRequest ackSender)
    {
        sLog.entry();

        sLog.wispa("Handle settings action in message, correlator: " + args.get(1));

        // The acknowledgement is sent before parsing, so the client gets it even when the payload
        // turns out to be invalid and the action is dropped.
        ackSender.sendAckData();

        final WISPAProcessThread processThread = new WISPAProcessThread(() ->
        {
            sLog.entry();

            SettingsAction settingsAction;
            try
            {
                // When parsing fails, the error is logged and the thread returns without sending
                // any reply, so the client hears nothing more beyond the acknowledgement.
                settingsAction = SettingsAction.parseFrom((byte[]) args.get(0));
            }
            catch (InvalidProtocolBufferException e)
            {
                sLog.error("Error parsing settings action data: " + e);
                sLog.exit();
                return;
            }

            sLog.wispa("Process settings action, " + settingsAction.toString() +
                                                         " in message, correlator: " + args.get(1));

            // The checks form one else-if chain, so only the first flag that is set has an effect.
            // The later checks read plain boolean getters, which return false when the field is
            // absent from the message.
            if (settingsAction.hasViewSettings())
            {
                sLog.info("Show settings UI action");

                sAnalyticsService.onEvent(AnalyticsEventType.OPENING_SETTINGS);

                final String tab;
                // Maps the requested tab to a resource key, which is then turned into a localized
                // title. For example, TAB_AUDIO_VALUE selects "impl.neomedia.configform.AUDIO",
                // and any value not listed, including one unknown to this code, opens the general
                // tab.
                switch (settingsAction.getViewSettingsValue())
                {
                case SettingsTab.TAB_GENERAL_VALUE:
                    tab = "service.gui.GENERAL";
                    break;
                case SettingsTab.TAB_CALLS_VALUE:
                    tab = "service.gui.CALLS";
                    break;
                case SettingsTab.TAB_CONFERENCES_VALUE:
                    tab = "service.gui.conf.CONFERENCES";
                    break;
                case SettingsTab.TAB_CHAT_VALUE:
                    tab = "service.gui.CHAT";
                    break;
                case SettingsTab.TAB_AUDIO_VALUE:
                    tab = "impl.neomedia.configform.AUDIO";
                    break;
                case SettingsTab.TAB_VIDEO_VALUE:
                    tab = "impl.neomedia.configform.VIDEO";
                    break;
                case SettingsTab.TAB_UC_SERVICES_VALUE:
                    tab = "service.gui.UC_SERVICES";
                    break;
                default:
                    tab = "service.gui.GENERAL";
                }
                String tabTitle = WISPAActivator.getResourceService().getI18NString(tab);

                // The tab is selected before the window is shown, so the window appears already on
                // the requested page.
                final ConfigurationContainer settingsWindow = sUIService.getConfigurationContainer();
                settingsWindow.setSelected(tabTitle);
                settingsWindow.setVisible(true);
            }
            else if (settingsAction.getViewChangeAvatar())
            {
                sLog.info("Show change avatar action");
                // For a standalone meeting user, canRunActions can allow work before the avatar
                // service is registered. In that case this action logs and then does nothing.
                if (sSelectAvatarService != null)
                {
                    sSelectAvatarService.handleChooseAvatar();
                }
            }
            else if (settingsAction.getViewCallParkOrbits())
            {
                sLog.info("Show call park action");

                sUIService.showCallParkWindow();
            }
            else if (settingsAction.getViewCommportalAccount())
            {
                sLog.info("Show commPortal account in the browser");

                sUIService.showBrowserService(UrlCreatorEnum.SETTINGS);
            }
            else if (settingsAction.getViewCommportalApps())
            {
                sLog.info("Show commPortal apps in the browser");

                sUIService.showBrowserService(UrlCreatorEnum.APPLICATIONS);
            }
            else if (settingsAction.getViewCommportalGroup())
            {
                sLog.info("Show commPortal group in the browser");

                sUIService.showBrowserService(UrlCreatorEnum.GROUPS);
            }
            else if (settingsAction.getViewConferenceManager())
            {
                sLog.info("Show conference manager in the browser");

                sUIService.showBrowserService(UrlCreatorEnum.CONFERENCE);
            }
            else if (settingsAction.getViewCallManager())
            {
                sLog.info("Show call manager in the browser");

                sUIService.showBrowserService(UrlCreatorEnum.CALL_MANAGER);
            }
            else if (settingsAction.getViewSignInToChat())
            {
                sLog.info("Show sign in to chat UI action");

                // If an IM account already exists, it is enabled so that it signs in. If none
                // exists, the new-account dialog is opened so the user can create one.
                AccountID imAccount = AccountUtils.getImAccount();
                if (imAccount != null)
                {
                    AccountUtils.enableAccount(imAccount);
                }
                else
                {
                    sLog.warn("No account found. Prompt chat account login.");
                    NewAccountDialog.showNewAccountDialog();
                }
            }
            else if (settingsAction.getViewFileSharingService())
            {
                sLog.info("Show configured file sharing service in the browser");

                // The analytic is raised before the launch, so it is recorded whatever
                // launchSelectedService then does.
                ServiceType.FILESHARE_COLLABORATION.raiseUserInteractionAnalytic();
                ServiceType.FILESHARE_COLLABORATION.launchSelectedService();
            }
            else if (settingsAction.getViewWebConferencingService())
            {
                sLog.info("Show configured web conferencing service in the browser");

                ServiceType.WEBCONFERENCING.raiseUserInteractionAnalytic();
                ServiceType.WEBCONFERENCING.launchSelectedService();
            }
            else
            {
                // Reached when a message parses but sets none of the flags this chain recognises.
                sLog.error("Unknown settings action");
            }
            sLog.exit();
        });

        // The label given to ensureActionRuns names this job, and the same pattern is used for the
        // get, update and notify jobs.
        ensureActionRuns("processSettingsAction", processThread);

        sLog.exit();
    }

    /**
     * The request carries no payload that is read here, since the reply is not data on the
     * acknowledgement but a separate DATA event holding the full snapshot, sent from the process
     * thread.
     */
    @Override
    public void handleGet(final SocketIOClient client,
                          final MultiTypeArgs args,
                          final AckRequest ackSender)
    {
        sLog.entry();

        sLog.wispa("Handle get settings in message, correlator: " + args.get(1));

        ackSender.sendAckData();

        final WISPAProcessThread processThread = new WISPAProcessThread(() ->
        {
            sLog.entry();

            sLog.wispa("Process get settings in message, correlator: " + args.get(1));

            sendSettings();
            sLog.exit();
        });

        ensureActionRuns("processSettingsGet", processThread);

        sLog.exit();
    }

    /**
     * Behaves the same as handleGet: it ignores the arguments, acknowledges, and sends a full
     * snapshot from a process thread.
     */
    @Override
    public void handleUpdate(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
    {
        sLog.entry();
        sLog.wispa("Handle update settings");
        ackSender.sendAckData();


        final WISPAProcessThread processThread = new WISPAProcessThread(() ->
        {
            sLog.entry();
            sLog.wispa("Send all settings");
            sendSettings();
            sLog.exit();
        });
        ensureActionRuns("processSettingsGet", processThread);
        sLog.exit();

    }

    /**
     * Every call rebuilds all five sections from current state, so each DATA event is a complete
     * snapshot rather than a change set. The builders are passed unbuilt, and Settings.build()
     * builds them as part of the whole message.
     */
    private void sendSettings()
    {
        sLog.entry();

        // In theory, we could listen to all the different settings events and just send a settings event
        // when there is a change.  But this way is cleaner.  The underlying event handling is similar anyway.

        Settings settings = Settings.newBuilder()
                                    .setGeneral(buildGeneralSettings())
                                    .setMeetings(buildMeetingsSettings())
                                    .setMessaging(buildMessagingSettings())
                                    .setCall(buildCallSettings())
                                    .setWebAppIntegrations(buildWebAppIntegrationsSettings())
                                    .build();

        // Sends the event with the DATA action, which is the one case logMessage handles by
        // printing a redacted summary.
        mConnector.sendEvent(NAMESPACE, WISPAAction.DATA, settings);

        sLog.exit();
    }

    /**
     * Sets the profile picture only when an avatar exists and its Base64 bytes differ from those
     * of the default user photo. Otherwise the field stays unset, and the client gets no picture
     * data.
     */
    private GeneralSettings.Builder buildGeneralSettings()
    {
        sLog.entry();

        ByteString avatarBytes = null;

        BufferedImageFuture avatar = sGlobalDisplayDetailsService.getGlobalDisplayAvatar();
        if (avatar != null)
        {
            // The default photo is loaded and encoded again on every snapshot so that it can be
            // compared byte for byte with the encoded current avatar.
            ByteString defaultUserPhotoBytes = ByteString.copyFrom(
                    Base64.encode(sImageLoaderService.getImage(ImageLoaderService.DEFAULT_USER_PHOTO).getBytes()));
            ByteString currentAvatarBytes = ByteString.copyFrom(Base64.encode(avatar.getBytes()));

            // Only set the data if the avatar is different to our default one, as it would be a waste of time
            // for the browser to cache an avatar it doesn't need
            if (!defaultUserPhotoBytes.equals(currentAvatarBytes))
            {
                avatarBytes = currentAvatarBytes;
            }
        }

        BGLineType bgLineType = BGLineType.BG_NONE;

        // A "BusinessGroupLine" subscriber that has a business group gets BG_GROUP_MEMBER when the
        // group list length is above zero and BG_LINE when it is zero. Any other subscriber type,
        // or a missing business group, leaves BG_NONE.
        if ("BusinessGroupLine".equals(ConfigurationUtils.getSubscriberType()) &&
            (ConfigurationUtils.getEASBusinessGroup() != null))
        {
            bgLineType =
                (ConfigurationUtils.getGroupListLength() > 0) ?
                    BGLineType.BG_GROUP_MEMBER : BGLineType.BG_LINE;
        }

        String displayName = sConfigurationService.user().getString(GLOBAL_DISPLAY_NAME);
        String accountNumber = sConfigurationService.global().getString(PROPERTY_ACTIVE_USER);
        String easRegion = sConfigurationService.user().getString(PROPERTY_EAS_REGION, DEFAULT_EAS_REGION);

        // A contact source of type 1 marks LDAP as enabled
        boolean ldapEnabled = false;
        // The loop does not stop at the first match, but the result is the same: ldapEnabled
        // becomes true if any contact source reports type 1.
        for (ContactSourceService contactSourceService : WISPAActivator.getContactSources())
        {
            if (contactSourceService.getType() == 1)
            {
                ldapEnabled = true;
            }
        }

        // mNseriesConfEnabled comes from the last class of service received, and it is false until
        // onCosReceived has run.
        GeneralSettings.Builder generalBuilder = GeneralSettings.newBuilder()
                                                                .setDisplayName(displayName)
                                                                .setAccountNumber(accountNumber)
                                                                .setBgLineType(bgLineType)
                                                                .setIsNseriesConfEnabled(mNseriesConfEnabled)
                                                                .setEasRegion(easRegion)
                                                                .setJavaLocale(sConfigurationService.
                                                                   global().getString(PROPERTY_JAVA_LOCALE))
                                                                .setLdapEnabled(ldapEnabled);

        if (avatarBytes != null)
        {
            generalBuilder.setProfilePicture(avatarBytes);
        }
        sLog.exit();
        return generalBuilder;
    }

    /**
     * The meetings flag comes from the conference service, and the webinar flag comes from
     * configuration. Both are read fresh for each snapshot.
     */
    private MeetingsSettings.Builder buildMeetingsSettings()
    {
        sLog.entry();

        boolean isMeetingEnabled = sConferenceService.isFullServiceEnabled() ;
        boolean isWebinarEnabled = ConfigurationUtils.isWebinarsEnabled();

        sLog.exit();
        return MeetingsSettings.newBuilder()
                               .setEnabled(isMeetingEnabled)
                               .setWebinarEnabled(isWebinarEnabled);
    }

    private MessagingSettings.Builder buildMessagingSettings()
    {
        sLog.entry();

        AccountID imAccount = AccountUtils.getImAccount();
        boolean imEnabled = ConfigurationUtils.isImEnabled();
        // Signed in means that an IM account exists and is enabled. For example, with IM enabled
        // but no account, enabled is true while isSignedIn is false.
        boolean isSignedIn = (imAccount != null) && imAccount.isEnabled();

        boolean groupChatEnabled = ConfigurationUtils.isMultiUserChatEnabled();

        boolean smsEnabled = ConfigurationUtils.isSmsEnabled();

        sLog.exit();
        return MessagingSettings.newBuilder()
                                .setEnabled(imEnabled)
                                .setIsSignedIn(isSignedIn)
                                .setGroupChatEnabled(groupChatEnabled)
                                .setSmsEnabled(smsEnabled);
    }

    private CallSettings.Builder buildCallSettings()
    {
        sLog.entry();

        // Read from the user configuration with a default of false, so a user who has never set
        // the property is reported as not having call park active.
        boolean callParkActive = sConfigurationService.user().getBoolean(
            "net.java.dalvinix.communicator.plugin.callpark.CALL_PARK_ACTIVE", false);

        // voipAllowed reflects what the class of service permits, while directCallingEnabled
        // reflects the user's own VoIP choice. The two are sent as separate fields.
        boolean voipAllowed = ConfigurationUtils.isVoIPEnabledInCoS();
        boolean directCallingEnabled = ConfigurationUtils.isVoIPEnabledByUser();

        sLog.exit();
        // The click-to-dial, call manager, call jump and voicemail values are the cached fields,
        // so they keep their defaults until the class of service is received.
        return CallSettings.newBuilder()
                           .setVoipAllowed(voipAllowed)
                           .setClickToDialType(mClickToDialType)
                           .setCallManagerType(mCallManagerType)
                           .setCallJumpEnabled(mCallJumpEnabled)
                           .setVoicemailEnabled(mVoicemailEnabled)
                           .setCallParkActive(callParkActive)
                           .setDirectCallingEnabled(directCallingEnabled);
    }

    /**
     * Each service name is set only when it is non-null, so a category with no selected service
     * leaves its field unset in the message.
     */
    private WebAppIntegrationsSettings.Builder buildWebAppIntegrationsSettings()
    {
        sLog.entry();
        String crmServiceName = ServiceType.CRM.getNameOfSelectedService();
        String fileSharingServiceName = ServiceType.FILESHARE_COLLABORATION.getNameOfSelectedService();
        String webConferencingServiceName = ServiceType.WEBCONFERENCING.getNameOfSelectedService();
        sLog.exit();

        WebAppIntegrationsSettings.Builder builder = WebAppIntegrationsSettings.newBuilder();
        if (crmServiceName != null)
        {
            builder.setCrmService(crmServiceName);
        }
        if (fileSharingServiceName != null)
        {
            builder.setFileSharingService(fileSharingServiceName);
        }
        if (webConferencingServiceName != null)
        {
            builder.setWebConferencingService(webConferencingServiceName);
        }

        return builder;
    }

    @Override
    public WISPANamespace getNamespace()
    {
        return NAMESPACE;
    }

    @Override
    public void addWispaEventListeners()
    {
        super.addWispaEventListeners();

        // Only the ACTION and GET events are registered here, and removeListeners removes the same
        // two, so the pair stays symmetric.
        mConnector.addEventListener(NAMESPACE, WISPAAction.ACTION, this::handleAction);
        mConnector.addEventListener(NAMESPACE, WISPAAction.GET, this::handleGet);

        sLog.debug("Event listeners added");
    }

    @Override
    public void removeListeners()
    {
        super.removeListeners();

        mConnector.removeEventListener(NAMESPACE, WISPAAction.ACTION);
        mConnector.removeEventListener(NAMESPACE, WISPAAction.GET);

        sLog.debug("Event listeners removed");
    }

    /**
     * When the configuration service is available, a standalone meeting user does not need the
     * avatar service. For example, with the UI, conference and class-of-service references set and
     * the avatar reference null, the method returns true for such a user.
     */
    @Override
    protected boolean canRunActions()
    {
        if (sConfigurationService != null)
        {
            return  (sUIService != null) &&
                    (sConferenceService != null) &&
                    ((ConfigurationUtils.isStandaloneMeetingUser()) || (sSelectAvatarService != null)) &&
                    (sClassOfServiceService != null);
        }
        else
        {
            // If config service isn't ready yet don't attempt to check isStandaloneMeetingUser
            return  (sUIService != null) &&
                    (sConferenceService != null) &&
                    (sSelectAvatarService != null) &&
                    (sClassOfServiceService != null);
        }
    }

    /**
     * Every change notification comes through here, and the snapshot is sent from a process thread
     * through ensureActionRuns, like the request-driven jobs.
     */
    public void notifyUpdateSettings()
    {
        sLog.entry();

        final WISPAProcessThread processThread = new WISPAProcessThread(() ->
        {
            sLog.debug("Notify that the user info has changed");

            sendSettings();
        });

        ensureActionRuns("notifyUpdateSettings", processThread);

        sLog.exit();
    }

    /**
     * Matching on String.valueOf lets Boolean.TRUE and the string "true" both select BCM_DND, and
     * likewise "false" selects BCM. Any other value, null included (which gives "null"), is logged
     * and ignored, so no resend happens and mCallManagerType keeps its value.
     */
    public void notifyUpdateSettings(Object data)
    {
        sLog.entry();

        // We are provided with the callmanager state (i.e in dnd or not dnd)
        if ("true".equals(String.valueOf(data)))
        {
            mCallManagerType = CallManagerType.BCM_DND;
        }
        else if ("false".equals(String.valueOf(data)))
        {
            mCallManagerType = CallManagerType.BCM;
        }
        else
        {
            sLog.error("data is not a valid boolean value:" + data);
            return;
        }

        sLog.debug("Notifying WISPA of BCM changes");
        notifyUpdateSettings();

        sLog.exit();
    }

    /**
     * Only used to trigger a resend. The new name is read from configuration when the snapshot is
     * built, not taken from the event.
     */
    @Override
    public void globalDisplayNameChanged(GlobalDisplayNameChangeEvent event)
    {
        sLog.entry();

        sLog.debug("Notifying WISPA of display name changes");
        notifyUpdateSettings();

        sLog.exit();
    }

    /**
     * Only used to trigger a resend. The avatar is fetched again from the display details service
     * when the general settings are built.
     */
    @Override
    public void globalDisplayAvatarChanged(GlobalAvatarChangeEvent event)
    {
        sLog.entry();

        sLog.debug("Notifying WISPA of display avatar changes");
        notifyUpdateSettings();

        sLog.exit();
    }

    /**
     * This overwrites every class-of-service field and then pushes a full snapshot.
     * mCallManagerType is also written by notifyUpdateSettings(Object), so whichever call comes
     * last wins.
     */
    public void onCosReceived(CPCos classOfService)
    {
        sLog.entry();

        // Both values are derived through the determine methods below, while the remaining fields
        // are copied straight from the class of service.
        mClickToDialType = determineClickToDialType(classOfService);
        mCallManagerType = determineCallManagerType(classOfService);
        mCallJumpEnabled = classOfService.getSubscribedMashups().isCallJumpAllowed();
        mVoicemailEnabled = classOfService.getMessagingAllowed();

        mNseriesConfEnabled = classOfService.getSubscribedMashups().isConferenceAllowed();

        sLog.info("CoS received - notifying WISPA of current settings:"+
            " <clickToDialType: " + mClickToDialType +
            ", callManagerType: " + mCallManagerType +
            ", callJumpEnabled: " + mCallJumpEnabled +
            ", voicemailEnabled: " + mVoicemailEnabled +
            ", nSeriesConfEnabled: " + mNseriesConfEnabled +
            ">");

        notifyUpdateSettings();

        sLog.exit();
    }

    /**
     * Remote takes effect only when click to dial is enabled. With click to dial enabled and
     * remote enabled the result is CTD_REMOTE, with click to dial enabled and remote disabled it
     * is CTD_LOCAL, and with click to dial disabled it is CTD_NONE whatever the remote flag says.
     */
    private ClickToDialType determineClickToDialType(CPCos classOfService)
    {
        sLog.entry();

        ClickToDialType latestClickToDialType = ClickToDialType.CTD_NONE;
        if (classOfService.getClickToDialEnabled())
        {
            latestClickToDialType = classOfService.getClickToDialRemoteEnabled()
                ? ClickToDialType.CTD_REMOTE : ClickToDialType.CTD_LOCAL;
        }

        sLog.exit();
        return latestClickToDialType;
    }

    /**
     * Incoming call handling takes precedence over BCM. With ICH allowed, "ecm" gives ECM and
     * "icm" gives ICM, while any other level is logged and leaves NONE, even if BCM is subscribed.
     * Without ICH, a BCM subscription gives BCM or BCM_DND, and otherwise the result is NONE.
     */
    private CallManagerType determineCallManagerType(CPCos classOfService)
    {
        sLog.entry();

        CallManagerType latestCallManagerSetting = CallManagerType.NONE;
        if (classOfService.getIchAllowed())
        {
            String ichServiceLevel = classOfService.getIchServiceLevel();
            switch (ichServiceLevel)
            {
            case "ecm":
                latestCallManagerSetting = CallManagerType.ECM;
                break;
            case "icm":
                latestCallManagerSetting = CallManagerType.ICM;
                break;
            default:
                sLog.warn("Unexpected incoming call handling service level: " + ichServiceLevel);
            }
        }
        else if (classOfService.getBCMSubscribed())
        {
            sLog.info("BCM subscribed");

            try
            {
                // BCMDataHandler.getInstance(null) supplies the current BCM data, and when DND is
                // subscribed the result is BCM_DND instead of BCM.
                BCMDataHandler bcmDataHandler = BCMDataHandler.getInstance(null);
                sLog.info("DND subscribed: " + bcmDataHandler.getBCMData().isDNDSubscribed());
                latestCallManagerSetting = bcmDataHandler.getBCMData().isDNDSubscribed() ?
                    CallManagerType.BCM_DND : CallManagerType.BCM;
            }
            catch(Exception e)
            {
                sLog.error("Error accessing BCM Data: " + e);

                // We can still say that the user has a bcm subscription, but dont set
                // if dnd is active/inactive to make sure we have control of the local state
                latestCallManagerSetting = CallManagerType.BCM;
            }
        }
        sLog.info("Callmanager setting value: " + latestCallManagerSetting);
        sLog.exit();
        return latestCallManagerSetting;
    }

    /**
     * Gets the call manager type.
     * 
     * @return the callmanager type.
     */
    CallManagerType getCallManagerType()
    {
        return mCallManagerType;
    }

    /**
     * Only DATA is expected here, and that data is cast to Settings before being summarised. Any
     * other action is logged as an error, and nothing about its data is printed.
     */
    @Override
    public void logMessage(WISPAAction event, MessageLite data)
    {
        switch (event)
        {
            case DATA:
                Settings settings = (Settings) data;
                sLog.wispa("Sending settings data with settings:\n" + sanitiseSettingsForLogging(settings));
                break;
            default:
                sLog.error("Unknown settings wispa action: " + event);
                break;
        }
    }

    /**
     * The summary redacts the profile picture and hashes the display name with Hasher.logHasher.
     * Other fields are printed as they are.
     */
    private String sanitiseSettingsForLogging(Settings settings)
    {

        GeneralSettings generalSettings = settings.getGeneral();
        MeetingsSettings meetingsSettings = settings.getMeetings();
        MessagingSettings messagingSettings = settings.getMessaging();
        CallSettings callSettings = settings.getCall();

        String returnValue = "General settings: [profile picture:<redacted>, display name:"
            + Hasher.logHasher(generalSettings.getDisplayName())
            + ", account number:" + generalSettings.getAccountNumber()
            + ", bg line type:" + generalSettings.getBgLineType()
            + ", is nseries conf enabled:" + generalSettings.getIsNseriesConfEnabled()
            + ", eas region:" + generalSettings.getEasRegion()
            + ", java locale:" + generalSettings.getJavaLocale()
            + "] Meeting settings: [meeting enabled:" + meetingsSettings.getEnabled()
            + "] Messaging settings: [messaging enabled:" + messagingSettings.getEnabled()
            + ", is signed in:" + messagingSettings.getIsSignedIn()
            + ", group chat enabled:" + messagingSettings.getGroupChatEnabled()
            + ", sms enabled:" + messagingSettings.getSmsEnabled()
            + "] Call settings: [voip allowed:" + callSettings.getVoipAllowed()
            + ", click to dial type:" + callSettings.getClickToDialType()
            + ", call manager type:" + callSettings.getCallManagerType()
            + ", call jump enabled:" + callSettings.getCallJumpEnabled()
            + ", voicemail enabled:" + callSettings.getVoicemailEnabled()
            + ", call park active:" + callSettings.getCallParkActive()
            + ", direct calling enabled:" + callSettings.getDirectCallingEnabled()
            + "]";
        // Removes carriage returns and line feeds, so a field value containing them cannot split
        // the summary across several log lines.
        return returnValue.replaceAll("\r", "").replaceAll("\n", "");
    }
}
