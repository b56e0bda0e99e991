/*
 * Unit tests for two things. Protobuf messages must read back from their bytes with zero and false
 * fields still marked present. NamespaceHandler's queue must hold work while canRunActions() is
 * false, then submit it to the single action thread in order once it turns true, which the test
 * checks through a handler whose flag it controls.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.MessageLite;
import com.metaswitch.max.wispa.Messaging.Chat;
import com.metaswitch.max.wispa.Messaging.ChatAddress;
import com.metaswitch.max.wispa.Messaging.ChatMessage;
import com.metaswitch.max.wispa.Messaging.GroupChatInfo;
import com.metaswitch.max.wispa.SettingsOuterClass.GeneralSettings;
import com.metaswitch.max.wispa.SettingsOuterClass.Settings;
import com.metaswitch.max.wispa.SettingsOuterClass.SettingsAction;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;

import org.junit.jupiter.api.Test;

class NamespaceHandlerTest
{
    @Test
    void messagesAreReadBackAsWritten() throws Exception
    {
        Settings settings = Settings.newBuilder()
            .setGeneral(GeneralSettings.newBuilder().setDisplayName("Ann").setAccountNumber("2125550100")).build();
        // The message is written to bytes and parsed back, so this checks the wire round trip and
        // not just the builder.
        assertEquals("Ann", Settings.parseFrom(settings.toByteArray()).getGeneral().getDisplayName());
        // A view_settings of 0 (the General tab) is still there, and only a message with it says so.
        assertTrue(SettingsAction.parseFrom(SettingsAction.newBuilder().setViewSettingsValue(0).build()
            .toByteArray()).hasViewSettings());

        Chat chat = Chat.newBuilder().setUid("im-bob@example.org")
            .addMessage(ChatMessage.newBuilder().setContent("hi").setAuthor(ChatAddress.newBuilder().setValue("bob")))
            .setGroupChatInfo(GroupChatInfo.newBuilder().setIsMuted(false)).build();
        Chat read = Chat.parseFrom(chat.toByteArray());
        assertEquals(chat, read);
        // isMuted was set to its default value, false, and is still reported present after
        // parsing.
        assertTrue(read.getGroupChatInfo().hasIsMuted());
    }

    @Test
    void queuedActionsRunOnceTheyCanInTheOrderTheyCame() throws Exception
    {
        TestHandler handler = new TestHandler();
        List<Integer> ran = new CopyOnWriteArrayList<>();
        // The test waits on this latch, for all three runs to finish, rather than on timing.
        CountDownLatch done = new CountDownLatch(3);
        for (int i = 1; i <= 3; i++)
        {
            int number = i;
            // Each call queues its work and calls processQueuedActions, which returns at once
            // while mCanRun is false.
            handler.ensureActionRuns("test", new WISPAProcessThread(() -> { ran.add(number); done.countDown(); }));
        }
        handler.processQueuedActions();
        // Gives any work that was wrongly submitted time to run, so the empty check below means
        // something.
        Thread.sleep(100);
        assertEquals(List.of(), ran);

        handler.mCanRun = true;
        // One call submits all three in list order to the single-thread executor, so they must run
        // as 1, 2, 3.
        handler.processQueuedActions();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of(1, 2, 3), ran);
    }

    private static class TestHandler extends NamespaceHandler
    {
        volatile boolean mCanRun;

        TestHandler()
        {
            // A null connector is enough, because ensureActionRuns and processQueuedActions never
            // use mConnector.
            super(null);
        }

        @Override
        protected boolean canRunActions()
        {
            // The test sets the flag directly, deciding when queued work may leave the queue.
            return mCanRun;
        }

        @Override
        public WISPANamespace getNamespace()
        {
            return WISPANamespace.SETTINGS;
        }

        @Override
        public void logMessage(WISPAAction action, MessageLite message)
        {
        }
    }
}
