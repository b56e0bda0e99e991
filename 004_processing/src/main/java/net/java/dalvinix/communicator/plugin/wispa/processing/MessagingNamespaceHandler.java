package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.google.common.annotations.VisibleForTesting;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.metaswitch.max.wispa.Messaging;
import com.metaswitch.max.wispa.Messaging.Chat;
import com.metaswitch.max.wispa.Messaging.ChatAddress;
import com.metaswitch.max.wispa.Messaging.ChatList;
import com.metaswitch.max.wispa.Messaging.ChatMessage;
import com.metaswitch.max.wispa.Messaging.DeliveryStatus;
import com.metaswitch.max.wispa.Messaging.DisplayGroupChat;
import com.metaswitch.max.wispa.Messaging.DisplayUnableToOpenFilePopup;
import com.metaswitch.max.wispa.Messaging.FileTransferInfo;
import com.metaswitch.max.wispa.Messaging.GroupChatInfo;
import com.metaswitch.max.wispa.Messaging.MessagingMotion;
import com.metaswitch.max.wispa.Messaging.OpenFileFailedReason;
import com.metaswitch.max.wispa.Messaging.Participants;
import com.metaswitch.max.wispa.Messaging.StatusInfo;
import com.metaswitch.max.wispa.Messaging.StatusType;
import com.metaswitch.max.wispa.Messaging.TransferStatus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.java.dalvinix.communicator.impl.protocol.jabber.ActiveFileTransferStore;
import net.java.dalvinix.communicator.impl.protocol.jabber.JabberActivator;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.AbstractAPIConnector;
import net.java.dalvinix.communicator.plugin.wispa.listener.WISPAChatListener;
import net.java.dalvinix.communicator.plugin.wispa.util.DateConverter;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.database.schema.FileHistoryTable;
import net.java.dalvinix.communicator.service.filehistory.FileHistoryService;
import net.java.dalvinix.communicator.service.filehistory.FileRecord;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.msghistory.MessageHistoryService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.AbstractFileTransfer;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.ChatRoomMember;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.FileTransfer;
import net.java.dalvinix.communicator.service.protocol.ImMessage;
import net.java.dalvinix.communicator.service.protocol.IncomingFileTransferRequest;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.OperationNotSupportedException;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicInstantMessaging;
import net.java.dalvinix.communicator.service.protocol.OperationSetFileTransfer;
import net.java.dalvinix.communicator.service.protocol.OperationSetMultiUserChat;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageDeliveryFailedEvent;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageEvent;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomPropertyChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferCreatedEvent;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferProgressEvent;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferRequestEvent;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferStatusChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.LocalUserChatRoomPresenceChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageFailedEvent;
import net.java.dalvinix.communicator.service.protocol.event.OneToOneMessageEvent;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.Base64;
import net.java.dalvinix.communicator.util.FileUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.util.Hasher;

/**
 * Messaging namespace handler for the Electron UI
 *
 */
public class MessagingNamespaceHandler extends PPSNamespaceHandler {
    private static final Logger sLog = Logger.getLogger(MessagingNamespaceHandler.class);
    private static final WISPANamespace NAMESPACE = WISPANamespace.MESSAGING;

    private static WISPAService sWISPAService;
    private static MetaContactListService sMetaContactListService;
    private static MessageHistoryService sMessageHistoryService;
    private static FileHistoryService sFileHistoryService;
    private static UIService sUIService;
    private static ProtocolProviderService sIMProviderService;
    private static AnalyticsService sAnalyticsService;
    private static PhoneNumberUtilsService sPhoneNumberUtilsService;
    private static OperationSetBasicInstantMessaging sOpSet;
    private static OperationSetMultiUserChat sOpSetGroup;
    private static OperationSetFileTransfer sOpSetFile;

    /**
     * Chat UIDs are one of these prefixes followed by the peer ID or address.
     */
    private static final String IMUID = "im-";
    private static final String SMSUID = "sms-";
    private static final String FILEUID = "file-";

    /**
     * This maps transfer ID to the millisecond time of the last progress update sent. It is read
     * and written only in notifyUpdateFileTransferProgressChange.
     */
    @VisibleForTesting
    protected static final Hashtable<String, Long> sProgressUpdateLastSendTime = new Hashtable<>();
    /**
     * The lock is fair, so threads waiting to send file transfer updates acquire it in arrival
     * order.
     */
    private static Lock sFileStatusUpdateLock = new ReentrantLock(true);

    private static AccountID sUserAccount;

    private WISPAChatListener mChatListener;
    private boolean mProcessingChatHistory = false;

    public MessagingNamespaceHandler(AbstractAPIConnector connector) {
        super(connector, new String[] {"Jabber"});
        sWISPAService = WISPAActivator.getWISPAService();
        mChatListener = new WISPAChatListener(sWISPAService);
        // The callback fires once all five listed services are registered. The phone number utils
        // service is fetched here too, and canRunActions needs it.
        ServiceUtils.MultiServiceCallback callback = new ServiceUtils.MultiServiceCallback() {
            @Override
            public void onServicesRegistered() {
                sLog.info("Got all services");
                sMetaContactListService = WISPAActivator.getMetaContactListService();
                sAnalyticsService = WISPAActivator.getAnalyticsService();
                sPhoneNumberUtilsService = WISPAActivator.getPhoneNumberUtilsService();
                sMessageHistoryService = WISPAActivator.getMessageHistoryService();
                sFileHistoryService = WISPAActivator.getFileHistoryService();
                sUIService = WISPAActivator.getUIService();
                // Queued actions are also retried from handleProviderAdded, because canRunActions
                // needs both these services and a provider, and either may arrive last.
                processQueuedActions();
            }
        };
        ServiceUtils.getServices(WISPAActivator.getBundleContext(),
                new Class[] {MetaContactListService.class, MessageHistoryService.class,
                FileHistoryService.class, UIService.class, AnalyticsService.class},
                callback);
    }

    @Override
    void handleProviderAdded(ProtocolProviderService provider) {
        sLog.debug("Adding protocol provider ", provider);
        provider.addRegistrationStateChangeListener(this);
        sIMProviderService = provider;
        sUserAccount = sIMProviderService.getAccountID();

        sOpSet = sIMProviderService.getOperationSet(OperationSetBasicInstantMessaging.class);
        sOpSet.addMessageListener(mChatListener);

        sOpSetGroup = sIMProviderService.getOperationSet(OperationSetMultiUserChat.class);
        sOpSetGroup.addPresenceListener(mChatListener);
        sOpSetGroup.addChatRoomCreatedListener(mChatListener);

        Iterator<ChatRoom> iter = sOpSetGroup.getCurrentlyJoinedChatRooms().iterator();
        while(iter.hasNext()) {
            ChatRoom room = iter.next();
            room.addMessageListener(mChatListener);
        }

        sOpSetFile = sIMProviderService.getOperationSet(OperationSetFileTransfer.class);
        sOpSetFile.addFileTransferListener(mChatListener);

        processQueuedActions();
    }

    @Override
    protected boolean canRunActions() {
        // Every action dereferences these fields without checking them, so none may be null when
        // actions run.
        return sIMProviderService != null
                && sPhoneNumberUtilsService != null
                && sMessageHistoryService != null
                && sFileHistoryService != null
                && sMetaContactListService != null;
    }

    @Override
    void handleProviderRemoved(ProtocolProviderService provider) {
        provider.removeRegistrationStateChangeListener(this);
        if (sOpSet != null) {
            sOpSet.removeMessageListener(mChatListener);
        }
        if (sOpSetGroup != null) {
            sOpSetGroup.removePresenceListener(mChatListener);
            Iterator<ChatRoom> iter = sOpSetGroup.getCurrentlyJoinedChatRooms().iterator();
            while(iter.hasNext()) {
                ChatRoom room = iter.next();
                room.removeMessageListener(mChatListener);
            }
        }
        if (sOpSetFile != null) {
            sOpSetFile.removeFileTransferListener(mChatListener);
        }

        sIMProviderService = null;
        sUserAccount = null;
        sOpSet = null;
        sOpSetGroup = null;
        sOpSetFile = null;
    }

    @Override
    public WISPANamespace getNamespace() {
        return NAMESPACE;
    }

    @Override
    public void addWispaEventListeners() {
        super.addWispaEventListeners();
        mConnector.addEventListener(NAMESPACE, WISPAAction.LIST, this::handleList);
        mConnector.addEventListener(NAMESPACE, WISPAAction.CREATE, this::handleCreate);
        mConnector.addEventListener(NAMESPACE, WISPAAction.UPDATE, this::handleUpdate);
        mConnector.addEventListener(NAMESPACE, WISPAAction.DELETE, this::handleDelete);
        mConnector.addEventListener(NAMESPACE, WISPAAction.ACTION, this::handleAction);
        sLog.debug("Event listeners added");
    }

    @Override
    public void removeListeners() {
        super.removeListeners();
        mConnector.removeEventListener(NAMESPACE, WISPAAction.LIST);
        mConnector.removeEventListener(NAMESPACE, WISPAAction.CREATE);
        mConnector.removeEventListener(NAMESPACE, WISPAAction.UPDATE);
        mConnector.removeEventListener(NAMESPACE, WISPAAction.DELETE);
        mConnector.removeEventListener(NAMESPACE, WISPAAction.ACTION);
        sLog.debug("Event listeners removed");
    }

    /**
     * Tries to find a chat room given it's UID
     *
     * @param uid the uid of the chat room
     * @return the chat room matching the UID if found else null
     */
    private static ChatRoom getChatRoomFromUID(String uid) {
        ChatRoom room = null;
        try {
            room = sOpSetGroup.findRoom(uid);
        } catch (OperationFailedException e) {
            sLog.error("No chat room found for given ID");
            return null;
        } catch (OperationNotSupportedException e) {
            sLog.error("No chat room found for given ID");
        }
        return room;
    }

    /**
     * Handles action calls from the front-end
     *
     * @param client the client that sent the event
     * @param args the arguments supplied with the event - a MessagingAction and a correlator
     * @param ackSender used to send an ack
     */
    public void handleAction(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender){
        sLog.entry();
        sLog.wispa("Handle messaging action in message, correlator: " + args.get(1));
        // The ack is sent before parsing, so the front end gets one even when the payload cannot
        // be parsed.
        ackSender.sendAckData();
        WISPAProcessThread processThread = new WISPAProcessThread(() -> {
            sLog.entry();
            Messaging.MessagingAction messagingAction;
            try {
                messagingAction = Messaging.MessagingAction.parseFrom((byte[])args.get(0));
            } catch (InvalidProtocolBufferException e) {
                sLog.error("Error parsing messaging action data: " + e);
                sLog.exit();
                return;
            }

            sLog.wispa("Process messaging action: " + messagingAction + " in message, correlator: " + args.get(1));
            String showChatHistoryAddress = messagingAction.getShowChatHistory();
            String markChatReadUid = messagingAction.getMarkChatRead();
            String showUpdateSubject = messagingAction.getShowUpdateSubject();
            String showAddParticipants = messagingAction.getShowAddParticipants();
            String openFileUid = messagingAction.getOpenFileFromTransferUid();
            // Exactly one action runs per message: the first non-empty field in this order. A
            // message with none of them only logs an error.
            if (!showChatHistoryAddress.equals("")) {
                sLog.info("Show chat history UI for selected contact action");
                // The chat history target is resolved in this order: an IM contact on this
                // account, an SMS number, the first contact with a matching number, a group chat
                // room, and finally the raw string.
                MetaContact metaContact = sMetaContactListService
                        .findMetaContactByContact(showChatHistoryAddress, sUserAccount.getAccountUniqueID());
                if (metaContact != null) {
                    sUIService.showChatHistory(metaContact);
                    return;
                }
                metaContact = sMetaContactListService.findMetaContactForSmsNumber(showChatHistoryAddress);
                if (metaContact != null) {
                    sUIService.showChatHistory(metaContact);
                    return;
                }
                List<MetaContact> contactsByNumber = sMetaContactListService.findMetaContactByNumber(showChatHistoryAddress);
                if (contactsByNumber.size() > 0 && contactsByNumber.get(0) != null) {
                    metaContact = contactsByNumber.get(0);
                    sUIService.showChatHistory(metaContact);
                    return;
                }
                ChatRoom room = getChatRoomFromUID(showChatHistoryAddress);
                if (room != null) {
                    sUIService.showGroupChatHistory(room);
                    return;
                }
                // If no metacontact could be found, default route to chat history API using string
                sUIService.showChatHistory(showChatHistoryAddress);
            } else if (!markChatReadUid.equals("")) {
                sLog.info("Mark all messages in chat as read action");
                // A leading chat type prefix is stripped to get the thread address, for example
                // "sms-x" gives "x"; "swim-team@..." stays as it is. replaceFirst takes a regex, and
                // these prefixes contain no special characters.
                String markChatReadAddress = markChatReadUid.replaceFirst(
                        "^(" + IMUID + "|" + SMSUID + "|" + FILEUID + ")", "");
                // File chats track unread state as attention in file history. IM and SMS chats
                // track it as read status in message history.
                if (!markChatReadUid.startsWith(FILEUID)) {
                    sMessageHistoryService.updateReadStatusToReadForAllUnread(markChatReadAddress);
                    // The last 25 entries are re-sent as a full, non-delta chat so the front end
                    // replaces the whole chat with its new read state.
                    List<MessageEvent> messages = sMessageHistoryService.findLastForThread(
                            markChatReadAddress,
                            25);
                    Messaging.Chat chat = createWISPAChatFromMessageEvents(messages, false);
                    if (isValidWISPAChat(chat)) {
                        mConnector.sendEvent(NAMESPACE, WISPAAction.DATA, chat);
                    }
                } else {
                    sFileHistoryService.updateAttentionState(markChatReadAddress, false);
                    List<FileRecord> fileMessages = sFileHistoryService
                            .findLastForJid(
                                    markChatReadAddress,
                                    25);
                    Messaging.Chat fileChat = createWISPAFileTransferChat(fileMessages, false, false);
                    if (isValidWISPAChat(fileChat)) {
                        mConnector.sendEvent(NAMESPACE, WISPAAction.DATA, fileChat);
                    }
                }
            } else if (!showUpdateSubject.equals("")) {
                ChatRoom room = getChatRoomFromUID(showUpdateSubject);
                sUIService.showUpdateGroupChatSubjectWindow(room);
            } else if (!showAddParticipants.equals("")) {
                ChatRoom room = getChatRoomFromUID(showAddParticipants);
                sUIService.showAddChatParticipantsDialog(room);
            } else if (!openFileUid.equals("")) {
                FileRecord fileRecord = sFileHistoryService.findByID(openFileUid);
                File file = fileRecord != null ? fileRecord.getFile() : null;
                if (file != null) {
                    try {
                        // The UI is brought to the front before the file is opened. Each failure
                        // is reported back to the front end with a reason matching the exception
                        // type.
                        sUIService.bringToFront();
                        FileUtils.openFileOrFolder(file);
                    } catch (IOException e) {
                        sLog.warn("Failed to open file - the specified file has no associated " +
                                "application or the associated application failed to be launched");
                        notifyElectronDisplayUnableToOpenFile(file.getAbsolutePath(),
                                Messaging.OpenFileFailedReason.NO_APPLICATION_SET_TO_OPEN_FILE);
                    } catch (IllegalArgumentException|NullPointerException e) {
                        sLog.warn("Failed to open file - file doesn't exist or is null");
                        notifyElectronDisplayUnableToOpenFile(file.getAbsolutePath(),
                                Messaging.OpenFileFailedReason.FILE_NOT_EXIST);
                    } catch (SecurityException e) {
                        sLog.warn("Failed to open file - the thread doesn't have permission to spawn " +
                                "a subprocess, or we don't have read permission");
                        notifyElectronDisplayUnableToOpenFile(file.getAbsolutePath(),
                                Messaging.OpenFileFailedReason.NO_PERMISSION_TO_OPEN_FILE);
                    } catch (Exception e) {
                        sLog.warn("Failed to open file - other");
                        notifyElectronDisplayUnableToOpenFile(file.getAbsolutePath(),
                                Messaging.OpenFileFailedReason.UNRECOGNIZED);
                    }
                }

            } else if (messagingAction.getShowCreateGroupChat()) {
                sLog.info("Show new group chat window");
                sUIService.showNewGroupChatWindow();
            } else {
                sLog.error("Unknown messaging action");
            }
            sLog.exit();
        });

        ensureActionRuns("processMessagingAction", processThread);
        sLog.exit();
    }

    /**
     * Handles list calls from the front-end
     *
     * @param client the client that sent the event
     * @param args the arguments supplied with the event - a correlator
     * @param ackSender used to send an ack
     */
    public void handleList(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender){
        sLog.wispa("Handle list chats in message, correlator: " + args.get(1));
        // The flag is set before the ack and cleared only after the list is sent. Notify paths
        // only log when they see it set and do not wait for it.
        mProcessingChatHistory = true;
        ackSender.sendAckData();
        WISPAProcessThread processThread = new WISPAProcessThread(() -> {

            sLog.wispa("Process list recent chats request in message, correlator: " + args.get(1));
            List<List<MessageEvent>> messageHistory = sMessageHistoryService
                    .findLastForAllThreads(25);
            List<List<FileRecord>> fileHistory = sFileHistoryService
                    .findLastForAll(25);

            Messaging.ChatList chats = createWISPAChatList(messageHistory, fileHistory);
            mConnector.sendEvent(NAMESPACE, WISPAAction.DATA_LIST, chats);
            mProcessingChatHistory = false;
        });

        ensureActionRuns("processListMessageHistory", processThread);
    }

    /**
     * Handles create calls from the front-end
     *
     * @param client the client that sent the event
     * @param args the arguments supplied with the event - a chatMessage and a correlator
     * @param ackSender used to send an ack
     */
    public void handleCreate(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender){
        sLog.wispa("Handle create chat message in message, correlator: " + args.get(1));
        ackSender.sendAckData();
        WISPAProcessThread processThread = new WISPAProcessThread(() -> {

            Messaging.ChatMessage chatMessage;
            try {
                chatMessage = Messaging.ChatMessage.parseFrom((byte[])args.get(0));
            } catch (InvalidProtocolBufferException e) {
                sLog.error("Error parsing chat data: " + e);
                return;
            }

            sLog.wispa("Process create chat message, " + sanitiseChatMessageForLogging(chatMessage) + " in message, "+
                    "correlator: " + args.get(1));

            String address = chatMessage.getRecipient().getValue();
            String content = chatMessage.getContent();
            ImMessage message = sOpSet.createMessage(content);
            Messaging.MessageType type = chatMessage.getType();

            boolean sendIMAnalytic = false;
            if (type == Messaging.MessageType.SMS) {
                sOpSet.sendInstantMessage(address, message);
                sendIMAnalytic = true;
            } else if (type == Messaging.MessageType.GROUP) {
                ChatRoom room = getChatRoomFromUID(address);
                try {
                    if (room != null) {
                        room.sendMessage(message, false);
                        sAnalyticsService.onEvent(AnalyticsEventType.SEND_GROUP_IM);
                    }
                } catch (OperationFailedException e) {
                    sLog.error("Failed to send group chat message");
                }
            } else {
                MetaContact metaContact = sMetaContactListService.
                        findMetaContactByContact(address, sUserAccount.getAccountUniqueID());
                if (metaContact == null) {
                    sLog.error("No contact to send the message to");
                    return;
                }
                Contact contact = metaContact.getIMContact();
                if (type == Messaging.MessageType.IM) {
                    sOpSet.sendInstantMessage(contact, message);
                    sendIMAnalytic = true;
                } else if (type == Messaging.MessageType.FILE_TRANSFER) {
                    // For file transfers the message content is the path of the file to send. null
                    // marks a new transfer rather than a resend.
                    sOpSetFile.sendFile(contact, content, null);
                }
            }

            // SEND_IM is counted for both SMS and IM. The group event is counted separately, and
            // only after the send did not throw.
            if (sendIMAnalytic) {
                sAnalyticsService.onEvent(AnalyticsEventType.SEND_IM);
            }

        });

        ensureActionRuns("processCreateMessage", processThread);
    }

    /**
     * Handles delete calls from the front-end - currently once a file transfer is started our interpretation of "deleting"
     * that is to just remove it from the database.
     *
     * @param client the client that sent the event
     * @param args the arguments supplied with the event - a chatMessage and a correlator
     * @param ackSender used to send an ack
     */
    public void handleDelete(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender){
        sLog.wispa("Handle delete chat message in message, correlator: " + args.get(1));
        ackSender.sendAckData();
        WISPAProcessThread processThread = new WISPAProcessThread(() -> {

            Messaging.ChatMessage chatMessage;
            try {
                chatMessage = Messaging.ChatMessage.parseFrom((byte[])args.get(0));
            } catch (InvalidProtocolBufferException e) {
                sLog.error("Error parsing chat data: " + e);
                return;
            }

            sLog.wispa("Process delete chat message, " + sanitiseChatMessageForLogging(chatMessage) + " in message, "+
                    "correlator: " + args.get(1));

            String uid = chatMessage.getUid();
            FileRecord fileRecord = sFileHistoryService.findByID(uid);
            if (fileRecord == null) {
                sLog.warn("No matching file record to delete");
                return;
            }
            sFileHistoryService.removeByID(uid);

            // The deleted record is sent as a single-record delta that is not flagged new.
            Messaging.Chat fileChat = createWISPAFileTransferChat(Collections.singletonList(fileRecord), true, false);
            if (isValidWISPAChat(fileChat)) {
                mConnector.sendEvent(NAMESPACE, WISPAAction.DELETED, fileChat);
            }
        });

        ensureActionRuns("processCreateMessage", processThread);
    }

    /**
     * Handles update calls from the front-end. These could be to leave a chat, remove participants
     * from a chat, based on whether a file transfer should be retried, or if the chat should be muted/unmuted.
     *
     * @param client the client that sent the event
     * @param args the arguments supplied with the event - a chatMessage and a correlator
     * @param ackSender used to send an ack
     */
    public void handleUpdate(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender) {
        sLog.wispa("Handle update chat in message, correlator: " + args.get(1));
        ackSender.sendAckData();
        WISPAProcessThread processThread = new WISPAProcessThread(() -> {
            sLog.debug("Process update chat in message, correlator: " + args.get(1));
            Messaging.Chat chat;
            try {
                chat = Messaging.Chat.parseFrom((byte[])args.get(0));
            } catch (InvalidProtocolBufferException e) {
                sLog.error("Error parsing chat data: " + e);
                return;
            }

            // An update is treated as a file transfer only when its first message carries file
            // transfer info. Every other update is handled as a group chat update keyed by the
            // chat UID.
            if (chat.getMessageCount() != 0 && chat.getMessage(0).hasFileTransferInfo()) {
                // Handle a (re)try, accept or cancel of a file transfer
                String transferUID = chat.getMessage(0).getUid();
                sLog.wispa("Handle update file transfer with UID: " + transferUID);
                TransferStatus status = chat.getMessage(0).getFileTransferInfo().getTransferStatus();
                // The status in the payload is the requested action, not a report. WAITING resends
                // using the stored record's file and ID, PREPARING accepts, and CANCELLED cancels.
                // Any other status is ignored.
                switch(status) {
                    case TRANSFER_WAITING:
                        FileRecord storedFileRecord = sFileHistoryService.findByID(transferUID);
                        // Passing the stored record's ID marks this as a resend of an existing
                        // transfer. A new transfer from handleCreate passes null instead.
                        sOpSetFile.sendFile(storedFileRecord.getContact(), storedFileRecord.getFile().getAbsolutePath(),
                                storedFileRecord.getID());
                        break;
                    case TRANSFER_PREPARING:
                        sOpSetFile.acceptFileTransfer(transferUID);
                        break;
                    case TRANSFER_CANCELLED:
                        sOpSetFile.cancelFileTransfer(transferUID);
                        break;
                    default:
                        break;
                }
                return;
            }

            // If handleUpdate isn't for a file transfer, it's a group chat update...
            sLog.wispa("Handle update group chat");
            ChatRoom room = getChatRoomFromUID(chat.getUid());
            if (room == null) {
                sLog.error("No matching chat room found to update");
                return;
            }

            // These are kept as Boolean so that an absent proto field (null) differs from an
            // explicit false. Only an explicit value can trigger leave or mute.
            Boolean leaveChat = null;
            Boolean toggleMute = null;
            if (chat.hasGroupChatInfo()) {
                GroupChatInfo groupChatInfo = chat.getGroupChatInfo();
                leaveChat = groupChatInfo.hasHasLeft() ? groupChatInfo.getHasLeft() : null;
                toggleMute = groupChatInfo.hasIsMuted() ? groupChatInfo.getIsMuted() : null;
            }

            // Only one kind of change is applied per update. A participant list wins over leave,
            // and leave wins over mute.
            if (chat.hasOtherParticipants()) {
                Iterator<ChatRoomMember> currentMembers = room.getMembers().iterator();
                List<ChatAddress> participants = chat.getOtherParticipants().getParticipantList();
                List<String> participantAddresses = new ArrayList<>();

                for (ChatAddress participant : participants) {
                    participantAddresses.add(participant.getValue());
                }

                // Only removals are derived here. Each current member missing from the requested
                // list gets its own removal dialog, while extra addresses in the list are ignored.
                while(currentMembers.hasNext()) {
                    ChatRoomMember member = currentMembers.next();
                    String memberAddress = member.getContactAddressAsString();
                    if (!participantAddresses.contains(memberAddress) // If the ID of one our current members is not
                            // in the list of participants..., then remove them.
                            // Also protects against removing yourself from the group chat.
                            && !memberAddress.equals(sUserAccount.getAccountAddress())) {
                        MetaContact metaContact = sMetaContactListService
                                .findMetaContactByContact(memberAddress, sUserAccount.getAccountUniqueID());
                        sUIService.showRemoveDialog(metaContact, member);
                    }
                }
            } else if (leaveChat != null && leaveChat) {
                // Leaving a group chat
                sUIService.showLeaveDialog(room);
            } else if (toggleMute != null && toggleMute.booleanValue() != room.isMuted()) {
                // Toggle mute
                room.toggleMute();

                // Send the updated chat to the client so it sees the new muted state
                List<MessageEvent> messages = sMessageHistoryService
                        .findLastForThread(chat.getUid(), 25);

                Chat newChat = createWISPAChatFromMessageEvents(messages, false);
                if (isValidWISPAChat(newChat)) {
                    mConnector.sendEvent(NAMESPACE, WISPAAction.DATA, newChat);
                }
            }
        });

        ensureActionRuns("processUpdateChat", processThread);
    }

    /**
     * Called when something in sip-communicator is updated. This could be a message, group chat presence change,
     * chat room property change, file transfer created, file transfer change, or file transfer invite,
     * and will interpret the contents and send a WISPA message with the associated data for the front end
     *
     * @param data contains the contents of the updated object that can be used to compile a WISPA message
     */
    public void notifyUpdateChat (Object data) {
        if (data instanceof MessageEvent) {
            notifyUpdateChatMessage((MessageEvent)data);
        } else if (data instanceof LocalUserChatRoomPresenceChangeEvent) {
            notifyUpdateGroupChatPresence((LocalUserChatRoomPresenceChangeEvent)data);
        } else if (data instanceof ChatRoomPropertyChangeEvent) {
            notifyUpdateGroupChatSubject((ChatRoomPropertyChangeEvent)data);
        } else if (data instanceof FileTransferRequestEvent) {
            notifyUpdateFileTransferRequest((FileTransferRequestEvent)data);
        } else if (data instanceof FileTransferCreatedEvent) {
            notifyUpdateFileTransferCreated((FileTransferCreatedEvent)data);
        } else if (data instanceof FileTransferStatusChangeEvent) {
            notifyUpdateFileTransferStatusChange((FileTransferStatusChangeEvent)data);
        } else if (data instanceof FileTransferProgressEvent) {
            notifyUpdateFileTransferProgressChange((FileTransferProgressEvent)data);
        }
    }

    /**
     * Called when the value of a file transfer's progress in sip-communicator is updated and sends a WISPA message to interpret and
     * use the updated info.
     * Throttling is used here, just ensures that we don't bombard the front end with too many updates too quickly.
     *
     * @param event contains the contents of the updated object that can be used to compile a WISPA message
     */
    synchronized private void notifyUpdateFileTransferProgressChange(FileTransferProgressEvent event) {
        String transferId = event.getFileTransfer().getID();
        Long lastTimeUpdated = sProgressUpdateLastSendTime.get(transferId);
        // check time in millis since last send update
        if (lastTimeUpdated != null && (System.currentTimeMillis() - lastTimeUpdated) < 200) {
            return;
        }

        // The transfer is expected to already have a file history record. Every field except
        // progress and size is copied from it, and those two come from the live event.
        FileRecord storedFileRecord = sFileHistoryService.findByID(transferId);
        FileRecord fileRecord = new FileRecord(storedFileRecord.getContact(), storedFileRecord.isInbound(),
                storedFileRecord.getTimestamp(), storedFileRecord.getFile(), storedFileRecord.getStatus(),
                storedFileRecord.getID(), storedFileRecord.getAttention(), event.getProgress(),
                event.getFileTransfer().getFileSize());

        notifyUpdateFileTransfer(fileRecord, true);
        // The send time is recorded after the update is only submitted, so the 200 ms window is
        // measured from submission, not delivery.
        sProgressUpdateLastSendTime.put(transferId, System.currentTimeMillis());
    }

    /**
     * Called when there is a file transfer request in sip-communicator - will interpret the data and supply it to the
     * front-end as a WISPA message
     *
     * @param event contains info used to interpret the data to make the WISPA message
     */
    private void notifyUpdateFileTransferRequest(FileTransferRequestEvent event) {
        sLog.debug("Notify file transfer request");

        IncomingFileTransferRequest fileTransferRequest = event.getRequest();
        FileRecord fileRecord = sFileHistoryService.findByID(fileTransferRequest.getID());

        File file = new File(fileTransferRequest.getFileName());
        boolean isNew = false;
        // If a record already exists for this request ID, it is sent as it stands and not flagged
        // new.
        if (fileRecord == null) {
            isNew = true;
            // This record is only built to describe the request to the front end and is not stored
            // here. It is marked inbound, WAITING, needing attention, with 0 bytes transferred.
            fileRecord = new FileRecord(fileTransferRequest.getSender(), true, event.getTimestamp(), file,
                    FileHistoryTable.STATUS.WAITING, fileTransferRequest.getID(), true, 0,
                    fileTransferRequest.getFileSize());
        }
        notifyUpdateFileTransfer(fileRecord, isNew);
    }

    /**
     * Called when there is a file transfer creation in sip-communicator - will interpret the data and supply it to the
     * front-end as a WISPA message
     *
     * @param event contains info used to interpret the data to make the WISPA message
     */
    private void notifyUpdateFileTransferCreated(FileTransferCreatedEvent event) {
        sLog.debug("Notify file transfer created");

        FileTransfer fileTransfer = event.getFileTransfer();
        // Direction 1 is treated as incoming. Incoming transfers start PREPARING, awaiting accept,
        // and outgoing ones start WAITING. Only outgoing transfers are flagged new here.
        boolean isIncoming = fileTransfer.getDirection() == FileTransfer.IN;
        FileHistoryTable.STATUS status = isIncoming ? FileHistoryTable.STATUS.PREPARING :
                FileHistoryTable.STATUS.WAITING;
        FileRecord fileRecord = new FileRecord(
                fileTransfer.getContact(), isIncoming, event.getTimestamp(),
                fileTransfer.getLocalFile(), status,
                fileTransfer.getID(), false, 0, fileTransfer.getFileSize());
        notifyUpdateFileTransfer(fileRecord, !isIncoming);
    }

    /**
     * Called when the value of a file transfer's status in sip-communicator is updated and sends a WISPA message to interpret and
     * use the updated info
     *
     * @param event contains the contents of the updated object that can be used to compile a WISPA message
     */
    private void notifyUpdateFileTransferStatusChange(FileTransferStatusChangeEvent event) {
        sLog.debug("Notify file transfer status changed");

        FileTransfer fileTransfer = event.getFileTransfer();
        FileRecord storedFileRecord = sFileHistoryService.findByID(fileTransfer.getID());

        if (storedFileRecord == null) {
            sLog.warn("File transfer doesn't exist to update status");
            return;
        }

        // Ignore updates for a transfer whose previous status was a failure
        if (event.getOldStatus() == 2 || event.getOldStatus() == 7) {
            return;
        }

        FileHistoryTable.STATUS status;
        // Any status code not listed below also maps to FAILED, so an unknown status is never
        // shown as a success.
        switch(event.getNewStatus()) {
            case FileTransferStatusChangeEvent.COMPLETED:
                status = FileHistoryTable.STATUS.COMPLETED;
                break;
            case FileTransferStatusChangeEvent.CANCELED:
                status = FileHistoryTable.STATUS.CANCELED;
                break;
            case 2:
            case 7:
                status = FileHistoryTable.STATUS.FAILED;
                break;
            case 3:
                status = FileHistoryTable.STATUS.REFUSED;
                break;
            case FileTransferStatusChangeEvent.IN_PROGRESS:
                status = FileHistoryTable.STATUS.ACTIVE;
                break;
            case FileTransferStatusChangeEvent.WAITING:
                status = FileHistoryTable.STATUS.WAITING;
                break;
            case FileTransferStatusChangeEvent.PREPARING:
                status = FileHistoryTable.STATUS.PREPARING;
                break;
            default:
                status = FileHistoryTable.STATUS.FAILED;
                break;
        }

        FileRecord fileRecord = new FileRecord(
                storedFileRecord.getContact(), storedFileRecord.isInbound(), storedFileRecord.getTimestamp(),
                storedFileRecord.getFile(), status,
                storedFileRecord.getID(), storedFileRecord.getAttention(), fileTransfer.getTransferedBytes(),
                fileTransfer.getFileSize());
        notifyUpdateFileTransfer(fileRecord, false);
    }

    /**
     * Helper method for the notify siblings listed above - parses the fileRecord data into WISPA and queues it as the next
     * message to send - we use the file status update lock to ensure that file transfer messages are sent in order
     *
     * @param fileRecord file record to parse into WISPA
     * @param isNew if it's a new file record or not
     */
    private void notifyUpdateFileTransfer(FileRecord fileRecord, boolean isNew) {
        WISPAProcessThread processThread = new WISPAProcessThread(() -> {
            sFileStatusUpdateLock.lock();
            try {
                sLog.debug("Notify of a file transfer update");

                if (mProcessingChatHistory) {
                    sLog.error("Sending notify while processing chat list - possible race condition");
                }
                // Each update carries only this one record, as a delta.
                Chat chat = createWISPAFileTransferChat(Collections.singletonList(fileRecord), true, isNew);
                if (isValidWISPAChat(chat)) {
                    mConnector.sendEvent(NAMESPACE, WISPAAction.DATA, chat);
                }
            } finally {
                sFileStatusUpdateLock.unlock();
            }
        });
        // submit action to the action thread to maintain the order of the events
        sThreadingService.submit("notifyUpdateFileTransfer", processThread);
    }

    /**
     * Called when the subject for a group chat is updated, extracts the chatroom UID and calls a notify group chat
     *
     * @param event event used to extract the chatroom UID
     */
    private void notifyUpdateGroupChatSubject(ChatRoomPropertyChangeEvent event) {
        sLog.debug("Updating group chat subject");
        notifyUpdateGroupChatInfo(event.getSourceChatRoom().getIdentifier().toString());
    }

    /**
     * Called when the presence in a group chat is updated, extracts the chat UID and calls a notify group chat with it
     *
     * @param event event used to extract the chatroom UID
     */
    private void notifyUpdateGroupChatPresence(LocalUserChatRoomPresenceChangeEvent event) {
        sLog.debug("Updating group chat presence");
        notifyUpdateGroupChatInfo(event.getChatRoom().getIdentifier().toString());
    }

    /**
     * The actual notify chat update method - parses the message data from the chatroom into a WISPA chat and sends
     * it to the front-end as a DATA message
     *
     * @param chatRoomUID the UID of the chatroom to parse
     */
    private void notifyUpdateGroupChatInfo(String chatRoomUID) {
        WISPAProcessThread processThread = new WISPAProcessThread(() -> {
            sLog.debug("Notify of a group chat update");

            if (mProcessingChatHistory) {
                sLog.error("Sending notify while processing chat list - possible race condition");
            }

            List<MessageEvent> messages = sMessageHistoryService
                    .findLastForThread(chatRoomUID, 25);
            Chat chat = createWISPAChatFromMessageEvents(messages, false);
            if (isValidWISPAChat(chat)) {
                mConnector.sendEvent(NAMESPACE, WISPAAction.DATA, chat);
            }
        });
        sThreadingService.submit("notifyUpdateGroupChatSubject", processThread);
    }

    /**
     * The actual notify chat update method - gets the message info and UID and parses it into WISPA to recompile
     * the most recent chat data and send it to the front end as a DATA message.
     *
     * @param message the message event to parse
     */
    private void notifyUpdateChatMessage(MessageEvent message) {
        WISPAProcessThread processThread = new WISPAProcessThread(() -> {
            sLog.debug("Notify of a chat message update");

            if (mProcessingChatHistory) {
                sLog.error("Sending notify while processing chat list - possible race condition");
            }

            // RECEIVE_IM is counted for any event not from the local account, including when no
            // account is set.
            if (sUserAccount == null || !sUserAccount.getAccountAddress().equals(message.getContactAddress())) {
                sAnalyticsService.onEventWithIncrementingCount(AnalyticsEventType.RECEIVE_IM, new ArrayList<>());
            }
            // Event type 6 is a group chat status message
            if (message.getEventType() == 6) {
                notifyUpdateGroupChatInfo(message.getPeerIdentifier());
            }
            Chat chat = createWISPAChatFromMessageEvents(Collections.singletonList(message), true);
            if (isValidWISPAChat(chat)) {
                mConnector.sendEvent(NAMESPACE, WISPAAction.DATA, chat);
            }

        });
        sThreadingService.submit("notifyUpdateChatMessage", processThread);
    }

    /**
     * Tells the front end to display a group chat
     *
     * @param chatRoom the chatroom to update
     */
    public void notifyDisplayGroupChat(ChatRoom chatRoom) {
        // This asks the front end to display the group chat identified by the room's UID.
        WISPAProcessThread processThread = new WISPAProcessThread(() -> {
            sLog.debug("Notify Electron to display a group chat");

            MessagingMotion messagingMotion = MessagingMotion.newBuilder().setDisplayGroupChat(
                    DisplayGroupChat.newBuilder().setUid(chatRoom.getIdentifier().toString())).build();

            mConnector.sendEvent(NAMESPACE, WISPAAction.MOTION, messagingMotion);
        });
        sThreadingService.submit("notifyDisplayGroupChat", processThread);
    }

    /**
     * This tells the front end to show the popup for a file that could not be opened, with the
     * path and the reason.
     */
    public void notifyElectronDisplayUnableToOpenFile(String filePath, OpenFileFailedReason reason) {
        WISPAProcessThread processThread = new WISPAProcessThread(() -> {
            sLog.debug("Notify Electron that we couldn't open a file");

            MessagingMotion messagingMotion = MessagingMotion.newBuilder().setDisplayUnableToOpenFile(
                    DisplayUnableToOpenFilePopup.newBuilder().setFilePath(filePath)
                    .setReasonValue(reason == OpenFileFailedReason.UNRECOGNIZED ? -1 : reason.getNumber())).build();

            mConnector.sendEvent(NAMESPACE, WISPAAction.MOTION, messagingMotion);
        });
        sThreadingService.submit("notifyDisplayUnableToOpenFile", processThread);
    }

    /**
     * Helper method for create ChatList - goes through the list of message events and converts them into
     * wispa chat lists
     *
     * @param messageHistory the list of list of message events to convert to wispa
     * @param fileHistory the list of list of file transfer messages to convert
     * @return the web socket message to pass to the websocket to be returned to the front end
     */

    private static Messaging.ChatList createWISPAChatList(List<List<MessageEvent>> messageHistory,
        List<List<FileRecord>> fileHistory) {
        sLog.entry();
        Messaging.ChatList.Builder list = Messaging.ChatList.newBuilder();

        for (List<MessageEvent> thread : messageHistory) {
            if (thread.size() > 0) {
                Chat chat = createWISPAChatFromMessageEvents(thread, false);
                if (isValidWISPAChat(chat)) {
                    list.addChat(chat);
                }
            }
        }

        for (List<FileRecord> thread : fileHistory) {
            if (thread.size() > 0) {
                Chat chat = createWISPAFileTransferChat(thread, false, false);
                if (isValidWISPAChat(chat)) {
                    list.addChat(chat);
                }
            }
        }
        sLog.exit("build list of ",
                list.getChatCount());
        return list.build();
    }

    /**
     * Checks that a WISPA chat was created and that it has chat message data attached to it
     * @param chat the wispa chat to test
     * @return true if valid else false
     */

    private static boolean isValidWISPAChat(Chat chat) {
        if (chat == null || chat.getMessageCount() == 0) {
            sLog.warn("Invalid chat message count dropping chat");
            return false;
        }
        return true;
    }

    /**
     * Takes the list of message events and create a WISPA chat object out of all of it's information. Sorts the
     * information based on the chat type.
     *
     * @param messages the message events to convert
     * @param isDelta if the chat is a delta
     * @return the wispa chat, or null if the list is empty or of an unrecognised type
     */
    private static Chat createWISPAChatFromMessageEvents(List<MessageEvent> messages, boolean isDelta) {
        sLog.debug("Creating WISPA chat");

        if (messages.isEmpty()) {
            sLog.error("messages list is empty");
            return null;
        }

        MessageEvent message = messages.get(0);
        if (message instanceof ChatRoomMessageEvent || message instanceof ChatRoomMessageDeliveryFailedEvent) {
            return createWISPAGroupChat(messages, isDelta);
        } else if (message instanceof OneToOneMessageEvent || message instanceof MessageFailedEvent) {
            return createWISPAOneToOneChat(messages, isDelta);
        } else {
            sLog.error("Unrecognised message event type, returning null chat");
            return null;
        }
    }

    /**
     * Gets the chat participants for the global WISPA ChatRoom represented.  Gets the list
     * of participants from the ChatRoom object if the local user is a member of the
     * ChatRoom. If the local user isn't a member of the ChatRoom then we'll resort to
     * getting the participants from the message history.
     *
     * @param room the ChatRoom from which the participants come from
     * @param identifier the identifier for the ChatRoom for querying the message history
     *                   if needs be
     * @return the global WISPA ChatRoom participants
     */
    private static Participants getOtherParticipantsInChatRoom(ChatRoom room, String identifier) {
        Participants.Builder participants = Messaging.Participants.newBuilder();

        // If we're in the running chat room we get the participants from the object,
        // otherwise from the message history
        Iterator<?> memberIter;
        // Live members are used only while the room is joined. Otherwise participants come from
        // message history, which yields address strings and not ChatRoomMember objects.
        if (room == null || !room.isJoined()) {
            memberIter = sMessageHistoryService.getRoomParticipants(identifier).iterator();
        } else {
            memberIter = room.getMembers().iterator();
        }

        // Add each participant once
        while(memberIter.hasNext()) {
            Object nextMember = memberIter.next();

            // Running room and message history return different types of participants
            String member;
            if (nextMember instanceof ChatRoomMember) {
                member = ((ChatRoomMember)nextMember).getContactAddressAsString();
            } else {
                member = (String) nextMember;
            }
            ChatAddress.Builder addr = ChatAddress.newBuilder().setValue(member);

            // Don't add the local user
            if (!participants.build().getParticipantList().contains(addr.build()) &&
                    (sUserAccount == null || !sUserAccount.getAccountAddress().equals(member))) {
                participants.addParticipant(addr);
            }
        }

        return participants.build();
    }

    /**
     * Converts the database representation of a file transfer to the format that we use with the websocket
     * chat object
     *
     * @param messages the list to convert
     * @param isDelta if the object is just a delta(if it's not the full, most recent list of message)
     * @param isNew if the object is new, only used when isDelta is set
     * @return the chat object derived for the message list
     */
    private static synchronized Chat createWISPAFileTransferChat(List<FileRecord> messages, boolean isDelta, boolean isNew) {
        sLog.debug("Creating one to one chat from file transfer messages");

        // A file chat needs at least one record. The chat's peer and UID come from the first
        // record only.
        if (messages.size() == 0) {
            return null;
        }

        Participants.Builder participants = Messaging.Participants.newBuilder();
        List<Messaging.ChatMessage> chatMessages = new ArrayList<>();
        for (FileRecord message : messages) {
            // For deltas this passes isNew, and for full lists it passes false. So a full list
            // always ends up with isEdited true, and a delta's records are unedited only when
            // isNew is true. For example, a delta with isNew false gives edited true.
            chatMessages.add(createWISPAChatMessage(message, isDelta ? isNew : isDelta));
        }

        FileRecord message = messages.get(0);

        Contact peer = message.getContact();
        String peerId = peer != null ? peer.getAddress() : "";
        ChatAddress peerAddress = ChatAddress.newBuilder().setValue(peerId).build();
        participants.addParticipant(peerAddress);
        // The UID is "file-" + the peer address, for example "file-x". A record without a contact
        // gives just "file-".
        String uid = FILEUID + peerId;

        return createWISPAChatFromMessages(chatMessages, uid, participants.build(), isDelta, null);
    }

    /**
     * Converts the database representation of a group chat format that we use with the websocket
     * chat object
     *
     * @param messages the message event list to convert to the wispa chat
     * @param isDelta if the object is a delta
     * @return the wispa chat object
     */
    @VisibleForTesting
    public static Chat createWISPAGroupChat(List<MessageEvent> messages, boolean isDelta) {
        sLog.debug("Creating group chat from group chat messages");

        List<ChatMessage> chatMessages = new ArrayList<>();
        for (MessageEvent message : messages) {
            ChatMessage chatMessageToAdd = null;
            if (message instanceof ChatRoomMessageDeliveryFailedEvent) {
                chatMessageToAdd = createWISPAChatMessage((ChatRoomMessageDeliveryFailedEvent) message);
            } else if (message instanceof ChatRoomMessageEvent) {
                chatMessageToAdd = createWISPAChatMessage((ChatRoomMessageEvent) message);
            }
            if (chatMessageToAdd != null) {
                chatMessages.add(chatMessageToAdd);
            }
        }

        // If none of the messages could be converted, create a dummy JOIN message
        // so that the chat still has a message to show.
        if (chatMessages.isEmpty() && !messages.isEmpty()) {
            chatMessages.add(createWISPAJoinGroupChatMessage((ChatRoomMessageEvent) messages.get(0)));
        }

        // Use the last message to get most up to date info
        ChatRoomMessageEvent firstMessage = (ChatRoomMessageEvent) messages.get(0);
        ChatRoomMessageEvent lastMessage = (ChatRoomMessageEvent) messages.get(messages.size() - 1);
        // The room comes from the last event, or else from a lookup by identifier. It can still be
        // null for rooms not yet matched, so every room read below falls back to the message
        // events.
        ChatRoom room = lastMessage.getChatRoom();
        String chatIdentifier = lastMessage.getPeerIdentifier();
        if (room == null) {
            room = getChatRoomFromUID(chatIdentifier);
        }
        if(room == null) {
            sLog.debug("Can't match group chat messages to chatRoom yet, getting groupChatInfo from latest message");
        }
        // Get the subject from the running ChatRoom if it's available, otherwise fall
        // back to the subject stored in the last, then the first, message event.
        String subject = room != null && room.getSubject() != null ? room.getSubject() : lastMessage.getSubject();
        subject = subject == null ? firstMessage.getSubject() : subject;
        // Without a running ChatRoom, treat a closed conversation as left
        boolean joined = room == null ? !lastMessage.isConversationClosed() : room.isJoined();
        // If the chat room is null we can only assume the chat room isn't muted
        boolean muted = room == null ? false : room.isMuted();

        GroupChatInfo groupChatInfo = GroupChatInfo.newBuilder().setSubject(subject)
                .setHasLeft(!joined)
                .setIsMuted(muted)
                .build();

        return createWISPAChatFromMessages(chatMessages, chatIdentifier,
                getOtherParticipantsInChatRoom(room, chatIdentifier), isDelta, groupChatInfo);
    }


    /**
     * Converts a list of database representation of one to one im or sms chat messages to the format that we use with the websocket
     * chat object
     *
     * @param messages the message event list to convert to the wispa chat
     * @param isDelta is the object a delta
     * @return the wispa chat object
     */
    private static Chat createWISPAOneToOneChat(List<MessageEvent> messages, boolean isDelta) {
        sLog.debug("Creating one to one chat from messages");

        Participants.Builder participants = Messaging.Participants.newBuilder();
        List<ChatMessage> chatMessages = new ArrayList<>();
        for (MessageEvent message : messages) {
            if (message instanceof OneToOneMessageEvent) {
                chatMessages.add(createWISPAChatMessage((OneToOneMessageEvent) message));
            } else if (message instanceof MessageFailedEvent) {
                chatMessages.add(createWISPAChatMessage((MessageFailedEvent) message));
            }
        }

        MessageEvent message = messages.get(0);
        String peerId = message.getPeerIdentifier();
        String uid;

        if (message.getEventType() == MessageEvent.SMS_MESSAGE) {
            peerId = sPhoneNumberUtilsService.formatNumberToLocalOrE164(peerId);
            uid = SMSUID + peerId;
        } else {
            // The UID is the prefix plus the peer ID, for example "im-" + "x" gives "im-x".
            // handleAction strips these prefixes again when marking a chat read.
            uid = IMUID + peerId;
        }
        ChatAddress peerAddress = ChatAddress.newBuilder().setValue(peerId).build();
        participants.addParticipant(peerAddress);

        return createWISPAChatFromMessages(chatMessages, uid, participants.build(), isDelta, null);
    }

    /**
     * Helper method for creating the chat objects from the message list - combines all the attributes of the objects
     * and creates a chat
     *
     * @param messages the list of messages for the chat
     * @param uid the chats uid
     * @param participants the chats participants
     * @param isDelta if it's a delta
     * @param groupChatInfo any group chat info, groupChatInfo is present iff chat is group chat
     * @return the created chat
     */
    private static Chat createWISPAChatFromMessages(List<ChatMessage> messages, String uid, Participants participants,
                                                    boolean isDelta, GroupChatInfo groupChatInfo) {
        sLog.entry();

        Chat.Builder chatBuilder = Chat.newBuilder();
        for (ChatMessage message : messages) {
            if (message != null) {
                chatBuilder.addMessage(message);
            }
        }

        chatBuilder = chatBuilder.setUid(uid)
                .setOtherParticipants(participants)
                .setIsDelta(isDelta);

        if (groupChatInfo != null) {
            chatBuilder.setGroupChatInfo(groupChatInfo);
        }

        Chat chat = chatBuilder.build();

        // Chat UIDs hold addresses, so only a hash of them is logged.
        sLog.wispa("Build chat: ", Hasher.logHasher(chat.getUid()));
        sLog.debug("Chat details: ", sanitiseChatForLogging(chat));

        return chat;
    }

    /**
     * Creates a ChatMessage (WISPA message) from a GroupChatRoom message
     *
     * @param message the message to parse
     * @return the WISPA message
     */
    private static Messaging.ChatMessage createWISPAChatMessage(ChatRoomMessageEvent message) {
        sLog.debug("Creating group chat message from message event");

        Messaging.MessageType type = Messaging.MessageType.GROUP;
        // Event type 6 is a group chat status message
        if (message.getEventType() == 6) {
            type = Messaging.MessageType.STATUS;
        }
        String author = "";
        if (sUserAccount == null || !sUserAccount.getAccountAddress().equals(message.getContactAddress())) {
            author = message.getContactAddress();
            // An author equal to the room's own identifier means the room itself sent the message.
            // Such messages return null and are skipped later in createWISPAChatFromMessages.
            if (author.equals(message.getPeerIdentifier())) {
                // Drop messages authored by the room itself
                return null;
            }
        }

        StatusInfo statusInfo = null;
        String content = message.getContent();
        if (type == Messaging.MessageType.STATUS) {
            StatusInfo.Builder statusInfoBuilder = StatusInfo.newBuilder();
            // Status content is comma-separated: the action first, the triggering address second,
            // and anything after that is action data. Content without a comma yields no message.
            String [] splitContent = content.split(",");

            // Status message must contain at least one separator
            if (splitContent.length < 2) {
                return null;
            }

            // An action other than join, left, banned or subject leaves the status type unset and
            // the content unchanged, but the message is still built.
            if (splitContent[0].equals(JabberActivator.GroupMembershipAction.joined.toString())) {
                statusInfoBuilder.setType(StatusType.JOIN);
                // Join and leave messages carry no text. The front end gets what happened from the
                // status info alone.
                content = "";
            } else if (splitContent[0].equals(JabberActivator.GroupMembershipAction.left.toString())
                    || splitContent[0].equals(JabberActivator.GroupMembershipAction.banned.toString())) {
                statusInfoBuilder.setType(StatusType.LEAVE);
                content = "";
            } else if (splitContent[0].equals("subject")) {
                statusInfoBuilder.setType(StatusType.CHANGE_SUBJECT);
                if (splitContent.length < 3) {
                    return null;
                } else if (splitContent.length == 3) {
                    content = splitContent[2];
                } else {
                    // A subject may itself contain commas, so everything from the third field on
                    // is rejoined. For example, "subject,x,a,b" splits into four parts and gives
                    // the content "a,b".
                    content = String.join(",",
                            Arrays.copyOfRange(splitContent, 2, splitContent.length));
                }
            }

            // The triggerer is left empty when it is the local account, matching how authors are
            // blanked for the local user.
            String triggerer = "";
            if (sUserAccount == null
                    || !sUserAccount.getAccountAddress().equals(splitContent[1])) {
                triggerer = splitContent[1];
            }

            ChatAddress triggererAddress = ChatAddress.newBuilder().setValue(triggerer).build();
            statusInfoBuilder.setTriggerer(triggererAddress);
            statusInfo = statusInfoBuilder.build();
        }

        return createWISPAChatMessage(message.getUID(), content, message.getTimestamp(), author, message.getPeerIdentifier(),
                message.isMessageRead(), type, statusInfo, null, message.isFailed(), false);
    }
    /**
     * When we receive a group chat with no displayable messages, we construct a dummy
     * message to represent that the local user has joined the group.
     *
     * @param message the group chat message event to base the dummy message on
     * @return WISPA message to indicate that local user has joined the group chat dialog
     */
    private static ChatMessage createWISPAJoinGroupChatMessage(ChatRoomMessageEvent message) {
        // The triggerer is empty because no real member caused this join.
        sLog.debug("Creating a dummy user joining group chat message from message event");

        StatusInfo.Builder statusInfoBuilder = StatusInfo.newBuilder();
        statusInfoBuilder.setType(StatusType.JOIN);

        // Can't send a status message without a non-null triggerer, so send an empty one
        ChatAddress dummyTriggerer = ChatAddress.newBuilder().setValue("").build();
        statusInfoBuilder.setTriggerer(dummyTriggerer);

        return createWISPAChatMessage(message.getUID(), "", message.getTimestamp(), "",
                message.getPeerIdentifier(), message.isMessageRead(), Messaging.MessageType.STATUS,
                statusInfoBuilder.build(), null, false, false);
    }

    /**
     * Converts a failed GroupChatRoom message to the WISPA format
     *
     * @param message the failed message to convert
     * @return the converted WISPA ChatMessage
     */
    private static ChatMessage createWISPAChatMessage(ChatRoomMessageDeliveryFailedEvent message) {
        sLog.debug("Creating group chat message from message failed event");

        Messaging.MessageType type = Messaging.MessageType.GROUP;
        String author = "";
        if (sUserAccount == null || !sUserAccount.getAccountAddress().equals(message.getContactAddress())) {
            author = message.getContactAddress();
            if (author.equals(message.getPeerIdentifier())) {
                // Drop messages authored by the room itself
                return null;
            }
        }

        String content = message.getContent();

        return createWISPAChatMessage(message.getUID(), content, message.getTimestamp(), author, message.getPeerIdentifier(),
                message.isMessageRead(), type, null, null, true, false);
    }

    /**
     * Creates a WISPA message out of a File Transfer history record
     *
     * @param message the file transfer to parse
     * @param isNew is a new file transfer - used for more info in the chat updates
     * @return the parsed WISPA message
     */
    private static ChatMessage createWISPAChatMessage(FileRecord message, boolean isNew) {
        sLog.debug("Creating one to one message from file transfer record");

        Messaging.MessageType type = Messaging.MessageType.FILE_TRANSFER;
        String author = "";
        String recipient = "";

        Contact peer = message.getContact();
        String peerAddress = peer != null ? peer.getAddress() : "";

        // In file chats the peer is the author of inbound records and the recipient of outbound
        // ones. The other side is left empty.
        if (message.isInbound()) {
            author = peerAddress;
        } else {
            recipient = peerAddress;
        }
        boolean isFailed = false;
        // FAILED, CANCELED and REFUSED all count as a failed delivery. Every other status counts
        // as delivered.
        switch (message.getStatus()) {
            case FAILED:
            case CANCELED:
            case REFUSED:
                isFailed = true;
                break;
            default:
                // Means that it was a success
        }

        // Get thumbnail
        FileTransferInfo.Builder fileTransferInfoBuilder = FileTransferInfo.newBuilder();
        File file = message.getFile();
        if (file != null) {
            fileTransferInfoBuilder.setFilePath(file.getAbsolutePath());
            if (FileUtils.isImage(file.getName())) {
                // A thumbnail is attempted only for image files. A stored thumbnail for this
                // transfer ID is preferred, and one is created from the file only if none exists.
                byte[] thumbnail = sOpSetFile.getThumbnail(message.getID());
                thumbnail = thumbnail != null ? thumbnail : sOpSetFile.createThumbnail(file);
                if (thumbnail != null) {
                    // The thumbnail is Base64-encoded before it goes into the proto bytes field,
                    // so the front end receives encoded text.
                    fileTransferInfoBuilder.setThumbnail(ByteString.copyFrom(Base64.encode(thumbnail)));
                }
            }
        }

        // Map the stored status to the WISPA transfer status
        switch (message.getStatus()) {
            case FAILED:
                fileTransferInfoBuilder.setTransferStatus(Messaging.TransferStatus.TRANSFER_FAILED);
                break;
            case CANCELED:
            case REFUSED:
                fileTransferInfoBuilder.setTransferStatus(Messaging.TransferStatus.TRANSFER_CANCELLED);
                break;
            case WAITING:
                fileTransferInfoBuilder.setTransferStatus(Messaging.TransferStatus.TRANSFER_WAITING);
                break;
            case PREPARING:
                fileTransferInfoBuilder.setTransferStatus(Messaging.TransferStatus.TRANSFER_PREPARING);
                break;
            case ACTIVE:
                fileTransferInfoBuilder.setTransferStatus(Messaging.TransferStatus.TRANSFER_ACTIVE);
                break;
            case COMPLETED:
                fileTransferInfoBuilder.setTransferStatus(Messaging.TransferStatus.TRANSFER_COMPLETE);
                break;
            default:
                break;
        }

        long size = message.getFileSize();
        long progress = message.getProgress();
        // When either the size or the progress is 0, both are refreshed from the live transfer. An
        // incoming request supplies only a size, while a started transfer supplies both.
        if (size == 0 || progress == 0) {
            Object transfer = ActiveFileTransferStore.getFileTransferByID(message.getID());
            if (transfer instanceof IncomingFileTransferRequest) {
                size = ((IncomingFileTransferRequest)transfer).getFileSize();
            } else if (transfer instanceof FileTransfer) {
                size = ((AbstractFileTransfer) transfer).getFileSize();
                progress = ((AbstractFileTransfer) transfer).getTransferedBytes();
            }
        }
        fileTransferInfoBuilder.setSize((int) size);
        fileTransferInfoBuilder.setTransferredSize((int) progress);

        FileTransferInfo fileTransferInfo = fileTransferInfoBuilder.build();

        // This name is used when the record has no file.
        String fileName = "Unnamed file";
        if (file != null) {
            fileName = file.getName();
        }
        return createWISPAChatMessage(message.getID(), fileName, message.getTimestamp(), author, recipient,
                // Proto expects that read status as true when a file transfer's attention is false
                !message.getAttention(), type, null, fileTransferInfo, isFailed, !isNew);
    }

    /**
     * Parses a OneToOneMessageEvent into a WISPA message
     *
     * @param message the message event to parse
     * @return the parsed WISPA ChatMessage
     */
    private static ChatMessage createWISPAChatMessage(OneToOneMessageEvent message) {
        sLog.debug("Creating one to one message from message event");

        Messaging.MessageType type = Messaging.MessageType.IM;
        if (message.getEventType() == MessageEvent.SMS_MESSAGE) {
            type = Messaging.MessageType.SMS;
        }
        String author = "";
        String recipient = "";
        // When the local account is the contact, the message is outgoing and the peer becomes the
        // recipient. SMS numbers are formatted the same way as in createWISPAOneToOneChat so the
        // addresses match.
        if (sUserAccount != null && sUserAccount.getAccountAddress().equals(message.getContactAddress())) {
            String peerId = message.getPeerIdentifier();
            if (type == Messaging.MessageType.SMS) {
                peerId = sPhoneNumberUtilsService.formatNumberToLocalOrE164(peerId);
            }

            recipient = peerId;
        } else {
            author = message.getContactAddress();
        }

        return createWISPAChatMessage(message.getUID(), message.getContent(), message.getTimestamp(),
                author, recipient, message.isMessageRead(), type, null, null, message.isFailed(), false);
    }

    /**
     * Parses a MessageFailedEvent into a WISPA message
     *
     * @param message the message event to parse
     * @return the parsed WISPA ChatMessage
     */
    private static ChatMessage createWISPAChatMessage(MessageFailedEvent message) {
        sLog.debug("Creating failed message from message failed event");

        Messaging.MessageType type = Messaging.MessageType.IM;
        if (message.getEventType() == MessageEvent.SMS_MESSAGE) {
            type = Messaging.MessageType.SMS;
        }
        String author = "";
        String recipient = "";
        String messageContact = message.getContactAddress();
        // A missing contact address is treated like a message from the local account, so the peer
        // becomes the recipient.
        if ((sUserAccount != null && sUserAccount.getAccountAddress().equals(message.getContactAddress())) || (messageContact == null)) {
            String peerId = message.getPeerIdentifier();
            if (type == Messaging.MessageType.SMS) {
                peerId = sPhoneNumberUtilsService.formatNumberToLocalOrE164(peerId);
            }

            recipient = peerId;
        } else {
            author = messageContact;
        }

        // Look up the message content from the recent history of the thread
        ArrayList<MessageEvent> messagesWithContact = new ArrayList<>(sMessageHistoryService
                .findLastForThread(recipient.isEmpty() ? message.getPeerIdentifier() : recipient, 10));

        MessageEvent messageToDisplay = messagesWithContact.stream()
                .filter(messageDisplay -> message.getUID().equals(messageDisplay.getUID()))
                .findAny()
                .orElse(null);
        String content = messageToDisplay != null ? messageToDisplay.getContent() : "";

        return createWISPAChatMessage(message.getUID(), content, message.getTimestamp(),
                author, recipient, message.isMessageRead(), type, null, null, true, false);
    }

    /**
     * Creates a ChatMessage for the WISPA protocol - used by all the other helper functions
     *
     * @param uid the messages uid
     * @param content the content of the message
     * @param timestamp the message timestamp
     * @param author the message author
     * @param recipient the message recipient
     * @param isRead if the message has been read or not
     * @param type the type of ChatMessage (file transfer/1-1 etc.)
     * @param statusInfo the info of the status change if it's a status message
     * @param transferInfo the file transfer info if it's a file transfer
     * @param isFailed if the message failed to be delivered
     * @param isEdited if the message has been edited
     * @return the resulting WISPA ChatMessage object
     */
    private static ChatMessage createWISPAChatMessage(String uid, String content, Date timestamp, String author,
                                                      String recipient, Boolean isRead, Messaging.MessageType type,
                                                      StatusInfo statusInfo, FileTransferInfo transferInfo, Boolean isFailed, Boolean isEdited) {
        sLog.entry();
        ChatMessage.Builder chatMessage = ChatMessage.newBuilder();
        ChatAddress.Builder authorAddress = ChatAddress.newBuilder().setValue(author);
        ChatAddress.Builder recipientAddress = ChatAddress.newBuilder().setValue(recipient);

        chatMessage = chatMessage.setUid(uid)
                .setContent(content)
                .setTimestamp(DateConverter.convertToISO(timestamp))
                .setAuthor(authorAddress.build())
                .setRecipient(recipientAddress.build())
                .setRead(isRead)
                .setType(type)
                .setEdited(isEdited);
        if (statusInfo != null) {
            chatMessage = chatMessage.setStatusInfo(statusInfo);
        }
        if (transferInfo != null) {
            chatMessage = chatMessage.setFileTransferInfo(transferInfo);
        }
        if (isFailed) {
            chatMessage.setDeliveryStatus(DeliveryStatus.FAILED);
        } else {
            chatMessage.setDeliveryStatus(DeliveryStatus.SUCCESS);
        }

        sLog.exit("build message ", uid, " ", DateConverter.convertToISO(timestamp), " ", isRead);
        return chatMessage.build();
    }

    /**
     * Logs messages differently based on the action being done (abstracted out to avoid filling the namespace
     * handler with clutter
     *
     * @param event the event to log
     * @param data the message data
     */
    @Override
    public void logMessage(WISPAAction event, MessageLite data) {
        switch (event) {
            case DATA:
            case DELETED:
                Chat chat = (Chat) data;
                sLog.wispa("Sending Messaging DATA message with chat info: "
                        + sanitiseChatForLogging(chat));
                break;

            case DATA_LIST:
                ChatList chatList = (ChatList) data;
                sLog.wispa("Sending Messaging DATA_LIST message with chat info: "
                        + sanitiseChatListForLogging(chatList));
                break;

            case MOTION:
                MessagingMotion messagingMotion = (MessagingMotion) data;
                String logMessage = "Send a messaging motion: ";
                if (messagingMotion.hasDisplayUnableToOpenFile()) {
                    logMessage += "display the unable to send file popup";
                } else {
                    logMessage += "display the group chat with UID "
                            + messagingMotion.getDisplayGroupChat().getUid();
                }
                sLog.wispa(logMessage);
                break;

            default:
                sLog.error("Unknown Messaging wispa action: " + event);
                break;
        }
    }

    private static String sanitiseChatForLogging(Chat chat) {
        StringBuilder description = new StringBuilder();
        description.append("UID:").append(Hasher.logHasher(chat.getUid()));
        if (chat.hasGroupChatInfo()) {
            description.append(", is group chat");
        }
        description.append(", chat addresses:")
            .append(sanitiseChatAddressesForLogging(chat.getOtherParticipants().getParticipantList()));
        // The "is new" label prints the chat's isDelta flag.
        description.append(", is new:").append(chat.getIsDelta());
        description.append(", messages:").append(sanitiseChatMessagesForLogging(chat.getMessageList()));

        return description.toString();
    }

    private static String sanitiseChatAddressesForLogging(List<ChatAddress> chatAddresses) {
        StringBuilder sanitisedChatAddresses = new StringBuilder();
        for (ChatAddress chatAddress : chatAddresses) {
            sanitisedChatAddresses.append(Hasher.logHasher(chatAddress.toString())).append(",");
        }
        return sanitisedChatAddresses.toString();
    }

    private static String sanitiseChatMessagesForLogging(List<ChatMessage> messageList) {
        StringBuilder sanitisedChatMessages = new StringBuilder();
        for (ChatMessage chatMessage : messageList) {
            sanitisedChatMessages.append(sanitiseChatMessageForLogging(chatMessage)).append(",");
        }
        return sanitisedChatMessages.toString();
    }

    /**
     * The message UID and timestamp are logged as they are, addresses only as hashes, and content
     * never. Messages without transfer info log the transfer status of the default proto instance.
     */
    private static String sanitiseChatMessageForLogging(ChatMessage chatMessage) {
        return "UID:" + chatMessage.getUid()
                + ",timestamp:" + chatMessage.getTimestamp()
                + ",message type:" + chatMessage.getType()
                + ",author:" + Hasher.logHasher(chatMessage.getAuthor().toString())
                + ",recipient:" + Hasher.logHasher(chatMessage.getRecipient().toString())
                + ",edited:" + chatMessage.getEdited() + ",read:" + chatMessage.getRead()
                + ", file transfer status:" + chatMessage.getFileTransferInfo().getTransferStatus().name();
    }

    private static String sanitiseChatListForLogging(ChatList chatList) {
        StringBuilder sanitisedChatList = new StringBuilder();
        List<Chat> chats = chatList.getChatList();
        for (Chat chat : chats) {
            sanitisedChatList.append(sanitiseChatForLogging(chat)).append(",");
        }
        return sanitisedChatList.toString();
    }
}
