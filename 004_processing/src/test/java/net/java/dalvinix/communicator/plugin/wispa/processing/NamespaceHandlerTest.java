package net.java.dalvinix.communicator.plugin.wispa.processing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.MessageLite;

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
    void queuedActionsRunOnceTheyCanInTheOrderTheyCame() throws Exception
    {
        TestHandler handler = new TestHandler();
        List<Integer> ran = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(3);
        for (int i = 1; i <= 3; i++)
        {
            int number = i;
            handler.ensureActionRuns("test", new WISPAProcessThread(() -> { ran.add(number); done.countDown(); }));
        }
        handler.processQueuedActions();
        Thread.sleep(100);
        assertEquals(List.of(), ran);

        handler.mCanRun = true;
        handler.processQueuedActions();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of(1, 2, 3), ran);
    }

    private static class TestHandler extends NamespaceHandler
    {
        volatile boolean mCanRun;

        TestHandler()
        {
            super(null);
        }

        @Override
        protected boolean canRunActions()
        {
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
