/*
 * End-to-end tests. They start the WISPA plug-in against a host object and connect real socket.io
 * clients over WebSocket to /settings and /messaging. They send requests as [protobuf bytes,
 * correlator] and wait for each ack, then check the pushes that come back and the host's recorded
 * effects: UI calls, analytics, configuration and histories. All tests share one plug-in, two
 * sockets and one queue of received pushes. Each test therefore picks its pushes by namespace,
 * event and content, not by order.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import static net.java.dalvinix.communicator.host.StandInHost.BOB;
import static net.java.dalvinix.communicator.host.StandInHost.ROOM;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.MessageLite;
import com.metaswitch.max.wispa.Messaging.Chat;
import com.metaswitch.max.wispa.Messaging.ChatAddress;
import com.metaswitch.max.wispa.Messaging.ChatList;
import com.metaswitch.max.wispa.Messaging.ChatMessage;
import com.metaswitch.max.wispa.Messaging.DeliveryStatus;
import com.metaswitch.max.wispa.Messaging.FileTransferInfo;
import com.metaswitch.max.wispa.Messaging.GroupChatInfo;
import com.metaswitch.max.wispa.Messaging.MessageType;
import com.metaswitch.max.wispa.Messaging.MessagingAction;
import com.metaswitch.max.wispa.Messaging.MessagingMotion;
import com.metaswitch.max.wispa.Messaging.OpenFileFailedReason;
import com.metaswitch.max.wispa.Messaging.Participants;
import com.metaswitch.max.wispa.Messaging.TransferStatus;
import com.metaswitch.max.wispa.SettingsOuterClass.CallManagerType;
import com.metaswitch.max.wispa.SettingsOuterClass.Settings;
import com.metaswitch.max.wispa.SettingsOuterClass.SettingsAction;
import com.metaswitch.max.wispa.SettingsOuterClass.SettingsTab;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.engineio.client.transports.WebSocket;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.java.dalvinix.communicator.host.StandInHost;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.service.database.schema.FileHistoryTable;
import net.java.dalvinix.communicator.service.filehistory.FileRecord;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageFailedEvent;
import net.java.dalvinix.communicator.service.protocol.event.OneToOneMessageEvent;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.ServiceRegistry;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The settings and messaging jobs, from a socket.io client through the connector to the stand-in host, as the
 * stand-in host (stubs/wispa-host) starts the plug-in: WISPAActivator.start, and stop at the end.
 */
class WISPAJobsTest
{
    /**
     * Prefix of the user configuration keys the settings test changes; "crm.1.name" appended to it
     * names the CRM service that must show up in a push.
     */
    private static final String URL_SERVICES = "net.java.dalvinix.communicator.impl.gui.main.urlservices.";

    private static StandInHost sHost;
    private static MessagingNamespaceHandler sMessaging;
    private static Socket sSettingsClient;
    private static Socket sMessagingClient;
    /**
     * Every push either client receives is queued here as [namespace + " " + event, first
     * argument]. It is shared by all tests and drained by await().
     */
    private static final BlockingQueue<Object[]> sReceived = new LinkedBlockingQueue<>();

    @BeforeAll
    static void start() throws Exception
    {
        sHost = new StandInHost();
        int port;
        // Port 0 makes the system pick a free port; the socket is closed at once and only the
        // number is kept.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        // Set before start, since both clients then connect to this same port.
        sHost.getConfiguration().global().setProperty(WISPAActivator.PROPERTY_PORT, String.valueOf(port));
        WISPAActivator.start(ServiceRegistry.getInstance());
        // getHandler returns only handlers whose listeners are added, so start must have added the
        // messaging handler's listeners for this cast to get a handler.
        sMessaging = (MessagingNamespaceHandler) NamespaceHandler.getHandler(WISPANamespace.MESSAGING);
        sSettingsClient = connect(port, "/settings");
        sMessagingClient = connect(port, "/messaging");
    }

    @AfterAll
    static void stop()
    {
        WISPAActivator.stop(ServiceRegistry.getInstance());
        // After stop, a request gets no ack, so acked.get in request() times out after 10 s; this
        // checks the server no longer answers.
        assertThrows(TimeoutException.class, () -> request(sMessagingClient, "list", new byte[0]));
        // The sockets are closed only after the check, so the request can still be attempted.
        sSettingsClient.close();
        sMessagingClient.close();
    }

    @BeforeEach
    void forgetEarlierPushes() throws Exception
    {
        // Lets pushes caused by earlier tests arrive before the clear, so they cannot be taken for
        // this test's.
        Thread.sleep(200);
        sReceived.clear();
    }

    private static Socket connect(int port, String namespace) throws Exception
    {
        IO.Options options = new IO.Options();
        // Connects directly over WebSocket, without the polling transport.
        options.transports = new String[] {WebSocket.NAME};
        Socket socket = IO.socket(URI.create("http://127.0.0.1:" + port + namespace), options);
        // Only the four push events are listened to; requests are answered through acks.
        for (String event : List.of("data", "data_list", "deleted", "motion"))
        {
            // Only args[0] is kept, the protobuf bytes a push carries.
            socket.on(event, args -> sReceived.add(new Object[] {namespace + " " + event, args[0]}));
        }
        CountDownLatch connected = new CountDownLatch(1);
        socket.on(Socket.EVENT_CONNECT, args -> connected.countDown());
        socket.connect();
        // The connection must be made within 10 seconds or setup fails.
        assertTrue(connected.await(10, TimeUnit.SECONDS));
        return socket;
    }

    /** Sends the request as the client does, [protobuf bytes, correlator], and waits for its ack. */
    private static void request(Socket client, String event, Object payload) throws Exception
    {
        // Raw bytes let a test send an empty request or bytes that are no valid message; any other
        // type fails the cast with ClassCastException.
        byte[] bytes = payload instanceof MessageLite ? ((MessageLite) payload).toByteArray() : (byte[]) payload;
        CompletableFuture<Object> acked = new CompletableFuture<>();
        // The correlator travels as the second argument, which the handlers read as args.get(1).
        client.emit(event, new Object[] {bytes, "correlator-1"}, (Ack) args -> acked.complete(args));
        // Waits only for the ack; its arguments are dropped. A missing ack throws TimeoutException
        // after 10 seconds. An answer, if any, arrives as a separate push.
        acked.get(10, TimeUnit.SECONDS);
    }

    /** The bytes of the next push of that namespace and event that the test accepts; others are skipped. */
    private static byte[] await(String namespaceAndEvent, Predicate<byte[]> wanted) throws Exception
    {
        // A 10-second deadline; each poll waits at most 100 ms, so the deadline is checked often.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end)
        {
            Object[] received = sReceived.poll(100, TimeUnit.MILLISECONDS);
            // Pushes that don't match are taken off the queue and not put back, so a later await
            // cannot see them.
            if (received != null && received[0].equals(namespaceAndEvent) && wanted.test((byte[]) received[1]))
            {
                return (byte[]) received[1];
            }
        }
        throw new AssertionError("No " + namespaceAndEvent);
    }

    private static Chat awaitChat(String event, Predicate<Chat> wanted) throws Exception
    {
        // The bytes are parsed twice, once inside the predicate and once for the result. Because
        // parse() turns undecodable bytes into an empty Chat, the predicate sees a Chat with an
        // empty uid instead of throwing.
        return Chat.parseFrom(await("/messaging " + event,
            b -> wanted.test(parse(Chat.getDefaultInstance(), b))));
    }

    /** The message of the empty message's type that the bytes hold, or the empty message if they hold none. */
    @SuppressWarnings("unchecked")
    private static <T extends MessageLite> T parse(T empty, byte[] bytes)
    {
        try
        {
            // Any parse failure gives the empty message, whose fields all read as defaults.
            return (T) empty.getParserForType().parseFrom(bytes);
        }
        catch (Exception e)
        {
            return empty;
        }
    }

    private static void awaitTrue(BooleanSupplier condition) throws Exception
    {
        // Up to 100 checks 100 ms apart, about 10 seconds, then one final assert.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void settingsGetAnswersTheSnapshotAndChangesArePushed() throws Exception
    {
        // The snapshot comes back as a settings data push, not in the ack.
        request(sSettingsClient, "get", new byte[0]);
        Settings settings = Settings.parseFrom(await("/settings data", b -> true));
        assertEquals("Ann Example", settings.getGeneral().getDisplayName());
        assertEquals("2125550199", settings.getGeneral().getAccountNumber());
        assertEquals("EU", settings.getGeneral().getEasRegion());
        assertEquals("en_GB", settings.getGeneral().getJavaLocale());
        assertTrue(settings.getGeneral().getLdapEnabled());
        assertEquals(CallManagerType.ICM, settings.getCall().getCallManagerType());
        assertTrue(settings.getMessaging().getIsSignedIn());

        // Changing this configuration value must cause a new settings push. await skips earlier
        // pushes until one carries the new CRM name.
        sHost.getConfiguration().user().setProperty(URL_SERVICES + "crm.1.name", "Other CRM");
        await("/settings data", b -> parse(Settings.getDefaultInstance(), b).getWebAppIntegrations().getCrmService()
            .equals("Other CRM"));
        // A class of service level of "ecm" must be pushed as call manager ECM once update() is
        // called.
        sHost.getClassOfService().mIchServiceLevel = "ecm";
        sHost.getClassOfService().update();
        await("/settings data",
            b -> parse(Settings.getDefaultInstance(), b).getCall().getCallManagerType() == CallManagerType.ECM);
    }

    @Test
    void settingsActionsOpenWhatTheyName() throws Exception
    {
        // The account is disabled first; the asserts below expect the actions to have enabled it
        // again.
        sHost.getProvider().getAccountID().setEnabled(false);
        request(sSettingsClient, "action", SettingsAction.newBuilder().setViewSettings(SettingsTab.TAB_CALLS).build());
        request(sSettingsClient, "action", SettingsAction.newBuilder().setViewChangeAvatar(true).build());
        request(sSettingsClient, "action", SettingsAction.newBuilder().setViewSignInToChat(true).build());
        request(sSettingsClient, "action", SettingsAction.newBuilder().setViewWebConferencingService(true).build());
        request(sSettingsClient, "action", SettingsAction.newBuilder().setViewCallParkOrbits(true).build());
        request(sSettingsClient, "action", SettingsAction.newBuilder().setViewCommportalGroup(true).build());
        // The work runs on the handlers' single action thread after the acks may have returned, so
        // the test polls for the last request's UI call. Since that thread runs work in order, the
        // earlier calls are done by then.
        awaitTrue(() -> sHost.getUI().getShown().contains("showBrowserService GROUPS"));
        assertTrue(sHost.getUI().getShown().containsAll(
            List.of("setSelected Calls", "setVisible true", "handleChooseAvatar", "showCallParkWindow")));
        assertTrue(sHost.getProvider().getAccountID().isEnabled());
        assertTrue(sHost.getAnalytics().contains("OPENING_SETTINGS"));
    }

    @Test
    void listAnswersTheChatsOfTheHistory() throws Exception
    {
        request(sMessagingClient, "list", new byte[0]);
        // A list request is answered with one data_list push holding every chat.
        ChatList chats = ChatList.parseFrom(await("/messaging data_list", b -> true));
        // One-to-one chats have uid "im-" plus the address; file transfer chats use "file-"; a
        // group chat uses the room's address and carries GroupChatInfo.
        Chat bob = chats.getChatList().stream().filter(c -> c.getUid().equals("im-" + BOB)).findFirst().get();
        assertEquals("Lunch?", bob.getMessage(0).getContent());
        assertEquals(BOB, bob.getMessage(0).getAuthor().getValue());
        assertTrue(chats.getChatList().stream().anyMatch(c -> c.getUid().equals(ROOM) && c.hasGroupChatInfo()));
        assertTrue(chats.getChatList().stream().anyMatch(c -> c.getUid().equals("file-" + BOB)));
    }

    @Test
    void createSendsEachKindOfMessageAndItsPushComesBack() throws Exception
    {
        request(sMessagingClient, "create", message(MessageType.IM, BOB, "Hi Bob"));
        // The pushed chat for a sent message is a delta, holding just the new message.
        Chat im = awaitChat("data", c -> c.getUid().equals("im-" + BOB) && c.getIsDelta());
        assertEquals("Hi Bob", im.getMessage(0).getContent());
        assertEquals(BOB, im.getMessage(0).getRecipient().getValue());
        assertTrue(sHost.getAnalytics().contains("SEND_IM"));

        request(sMessagingClient, "create", message(MessageType.SMS, "+1 212 555 0100", "Hi by SMS"));
        // The recipient "+1 212 555 0100" becomes the uid "sms-+12125550100", with its spaces
        // dropped.
        assertEquals(MessageType.SMS, awaitChat("data", c -> c.getUid().equals("sms-+12125550100"))
            .getMessage(0).getType());
        request(sMessagingClient, "create", message(MessageType.GROUP, ROOM, "Hi team"));
        awaitChat("data", c -> c.getUid().equals(ROOM) && c.getMessage(0).getContent().equals("Hi team"));

        // A real file is needed, since the pushed message must carry its name and reach
        // TRANSFER_COMPLETE.
        File file = File.createTempFile("notes", ".txt");
        Files.writeString(file.toPath(), "notes");
        file.deleteOnExit();
        request(sMessagingClient, "create", message(MessageType.FILE_TRANSFER, BOB, file.getAbsolutePath()));
        awaitChat("data", c -> c.getUid().equals("file-" + BOB) && c.getMessage(0).getFileTransferInfo()
            .getTransferStatus() == TransferStatus.TRANSFER_COMPLETE && c.getMessage(0).getContent().equals(
            file.getName()));
    }

    private static ChatMessage message(MessageType type, String recipient, String content)
    {
        // Only type, content and recipient are set; uids and status are left for the plug-in to
        // fill in.
        return ChatMessage.newBuilder().setType(type).setContent(content)
            .setRecipient(ChatAddress.newBuilder().setValue(recipient)).build();
    }

    @Test
    void markReadAnswersTheChatWithItsMessagesRead() throws Exception
    {
        request(sMessagingClient, "action", MessagingAction.newBuilder().setMarkChatRead("im-" + BOB).build());
        Chat chat = awaitChat("data", c -> c.getUid().equals("im-" + BOB));
        // Marking read answers with the whole chat, not a delta, and every message in it is marked
        // read.
        assertFalse(chat.getIsDelta());
        assertTrue(chat.getMessageList().stream().allMatch(ChatMessage::getRead));

        String swim = "swim-team@conference.example.org";
        // A message in a room the test had not used is added straight to the history, so marking
        // read must also work for a group chat found only there.
        sHost.getMessageHistory().add(new ChatRoomMessageEvent(null, "g2", swim, BOB, "Pool at six", new Date(),
            MessageEvent.CHAT_MESSAGE, false, false, "Swim", false));
        request(sMessagingClient, "action", MessagingAction.newBuilder().setMarkChatRead(swim).build());
        assertTrue(awaitChat("data", c -> c.getUid().equals(swim)).getMessage(0).getRead());
    }

    @Test
    void aPayloadThatIsNoMessageIsAckedAndNothingElseHappens() throws Exception
    {
        // Counts the history's messages before the bad request, to show afterwards that nothing
        // was added.
        int messages = sHost.getMessageHistory().findLastForAllThreads(100).stream().mapToInt(List::size).sum();
        // A truncated protobuf: field 1, length-delimited, whose length varint never ends, so
        // parsing fails.
        request(sMessagingClient, "create", new byte[] {0x0A, (byte) 0xFF});
        // A list request after the bad create: its data_list shows the messaging handler still
        // answers.
        request(sMessagingClient, "list", new byte[0]);
        Object[] first = sReceived.poll(10, TimeUnit.SECONDS);
        // Settings pushes are skipped; only messaging pushes count.
        while (!first[0].toString().startsWith("/messaging"))
        {
            first = sReceived.poll(10, TimeUnit.SECONDS);
        }
        // The first messaging push is the list answer, so the bad create pushed no chat data.
        assertEquals("/messaging data_list", first[0]);
        assertEquals(messages,
            sHost.getMessageHistory().findLastForAllThreads(100).stream().mapToInt(List::size).sum());
    }

    @Test
    void updateAcceptsAFileTransferAndDeleteRemovesItsRecord() throws Exception
    {
        // The file is only named, not created.
        File file = new File(System.getProperty("java.io.tmpdir"), "offered.txt");
        // A record "f2" waiting in PREPARING; an update carrying TRANSFER_PREPARING for that uid
        // is the acceptance this test expects to end in TRANSFER_COMPLETE.
        sHost.getFileHistory().put(new FileRecord(new Contact(BOB), true, new Date(), file,
            FileHistoryTable.STATUS.PREPARING, "f2", true, 0, 10));
        ChatMessage transfer = ChatMessage.newBuilder().setUid("f2").setFileTransferInfo(
            FileTransferInfo.newBuilder().setTransferStatus(TransferStatus.TRANSFER_PREPARING)).build();
        request(sMessagingClient, "update", Chat.newBuilder().addMessage(transfer).build());
        awaitChat("data", c -> c.getMessage(0).getUid().equals("f2") && c.getMessage(0).getFileTransferInfo()
            .getTransferStatus() == TransferStatus.TRANSFER_COMPLETE);

        request(sMessagingClient, "delete", ChatMessage.newBuilder().setUid("f2").build());
        // Deletion is pushed as a deleted event with the message's uid, and the record is gone
        // from the file history.
        assertEquals("f2", awaitChat("deleted", c -> true).getMessage(0).getUid());
        assertEquals(null, sHost.getFileHistory().findByID("f2"));
    }

    @Test
    void updateEditsAGroupChat() throws Exception
    {
        // Setting isMuted must come back in the room's next data push.
        request(sMessagingClient, "update", Chat.newBuilder().setUid(ROOM)
            .setGroupChatInfo(GroupChatInfo.newBuilder().setIsMuted(true)).build());
        assertTrue(awaitChat("data", c -> c.getUid().equals(ROOM)).getGroupChatInfo().getIsMuted());

        // The new participant list leaves out a member the room had, so the expected remove dialog
        // names that member.
        request(sMessagingClient, "update", Chat.newBuilder().setUid(ROOM).setOtherParticipants(
            Participants.newBuilder().addParticipant(ChatAddress.newBuilder().setValue(BOB))).build());
        // hasLeft set to true is expected to open the leave dialog for the room, not to leave
        // directly.
        request(sMessagingClient, "update", Chat.newBuilder().setUid(ROOM)
            .setGroupChatInfo(GroupChatInfo.newBuilder().setHasLeft(true)).build());
        awaitTrue(() -> sHost.getUI().getShown().contains("showLeaveDialog " + ROOM));
        assertTrue(sHost.getUI().getShown().contains("showRemoveDialog null carol@example.org"));
    }

    @Test
    void messagingActionsOpenWhatTheyName() throws Exception
    {
        request(sMessagingClient, "action", MessagingAction.newBuilder().setShowChatHistory(BOB).build());
        request(sMessagingClient, "action", MessagingAction.newBuilder().setShowUpdateSubject(ROOM).build());
        request(sMessagingClient, "action", MessagingAction.newBuilder().setShowAddParticipants(ROOM).build());
        request(sMessagingClient, "action", MessagingAction.newBuilder().setShowCreateGroupChat(true).build());
        request(sMessagingClient, "action", MessagingAction.newBuilder().setOpenFileFromTransferUid("f1").build());
        // Of these actions only opening the file is expected to push a motion; the test expects
        // "f1" to have no file on disk, giving FILE_NOT_EXIST.
        MessagingMotion motion = MessagingMotion.parseFrom(await("/messaging motion", b -> true));
        assertEquals(OpenFileFailedReason.FILE_NOT_EXIST, motion.getDisplayUnableToOpenFile().getReason());
        assertTrue(sHost.getUI().getShown().containsAll(List.of("showChatHistory " + BOB,
            "showUpdateGroupChatSubjectWindow " + ROOM, "showAddChatParticipantsDialog " + ROOM,
            "showNewGroupChatWindow", "bringToFront")));
    }

    @Test
    void pushesOfTheHostReachTheClient() throws Exception
    {
        // MOTION with a ChatRoom takes WISPAServiceImpl's group chat branch, which must push a
        // motion holding the room's uid.
        WISPAActivator.getWISPAService().notify(WISPANamespace.MESSAGING, WISPAAction.MOTION,
            sHost.getProvider().createRoom("new@conference.example.org", "New", StandInHost.OWN_ADDRESS));
        assertEquals("new@conference.example.org", MessagingMotion.parseFrom(await("/messaging motion", b -> true))
            .getDisplayGroupChat().getUid());

        // Called directly on the handler, not through the service; the reason sent must come back
        // unchanged in the motion.
        sMessaging.notifyElectronDisplayUnableToOpenFile("/tmp/x", OpenFileFailedReason.UNRECOGNIZED);
        assertEquals(OpenFileFailedReason.UNRECOGNIZED, MessagingMotion.parseFrom(await("/messaging motion",
            b -> true)).getDisplayUnableToOpenFile().getReason());

        // A failed message absent from the history is pushed as FAILED with empty content.
        WISPAActivator.getWISPAService().notify(WISPANamespace.MESSAGING, WISPAAction.DATA,
            new MessageFailedEvent("lost", BOB, StandInHost.OWN_ADDRESS, new Date(), MessageEvent.CHAT_MESSAGE, true));
        Chat failed = awaitChat("data", c -> c.getMessage(0).getUid().equals("lost"));
        assertEquals(DeliveryStatus.FAILED, failed.getMessage(0).getDeliveryStatus());
        assertEquals("", failed.getMessage(0).getContent());
        // When the failed message is in the history, its content is taken from there, as the next
        // assertion expects.
        sHost.getMessageHistory().add(new OneToOneMessageEvent("unsent", "dan@example.org", "dan@example.org",
            "Still there?", new Date(), MessageEvent.CHAT_MESSAGE, true, true));
        WISPAActivator.getWISPAService().notify(WISPANamespace.MESSAGING, WISPAAction.DATA, new MessageFailedEvent(
            "unsent", "dan@example.org", "dan@example.org", new Date(), MessageEvent.CHAT_MESSAGE, true));
        assertEquals("Still there?", awaitChat("data", c -> c.getMessage(0).getUid().equals("unsent"))
            .getMessage(0).getContent());
    }
}
