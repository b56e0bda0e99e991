/*
 * Checks the packs that the agent's counting and statistics managers, its text agent and its
 * exception alert queue for the server, reading them back through SentPacks. The setup gives the
 * agent a home whose only setting is master_listen_port. The tests then change the shared
 * Configure singleton and TcpSession.last_connected_time directly. Managers fetched in one test
 * keep running into the next, so each wait filters by pack type and content.
 */
package valvadex.agent.counter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvadex.agent.Configure;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.exception.ExceptionAlert;
import valvadex.agent.net.SentPacks;
import valvadex.agent.net.TcpSession;
import valvadex.lang.pack.KubeMasterCountPack;
import valvadex.lang.pack.KubeMasterStatPack;
import valvadex.lang.pack.LogSinkPack;
import valvadex.lang.pack.TextPack;
import valvadex.util.DateUtil;

class AgentPacksTest {
	@TempDir
	static Path home;

	@BeforeAll
	static void agentHome() throws Exception {
		Files.writeString(home.resolve("valvadex.master.conf"), "master_listen_port=6611\n");
		System.setProperty("valvadex.home", home.toString());
		Configure.getInstance().reload();
		SentPacks.start();
	}

	@Test
	void countersAndStatisticsQueueTheirPacks() throws Exception {
		// Lowered so that passes come often enough to be seen within SentPacks.next's 30 second
		// wait.
		Configure.getInstance().count_interval = 100;
		Configure.getInstance().stat_interval = 100;
		CountingExecutingManager.getInstance();
		StatisticsExecutingManagerEx.getInstance();
		KubeMasterCountPack count = SentPacks.next(KubeMasterCountPack.class, p -> true);
		assertNotNull(count);
		assertEquals(6611, count.listen_port);
		assertEquals(Runtime.getRuntime().availableProcessors(), count.sys_cores);
		assertNotNull(SentPacks.next(KubeMasterStatPack.class, p -> true));
	}

	@Test
	void textsAreResetOnceAConnectionHasLastedFiveSeconds() throws Exception {
		AtomicInteger resets = new AtomicInteger();
		DataTextAgent.resets.put("AgentPacksTest", resets::incrementAndGet);
		Configure.getInstance().count_interval = 100;
		CountingExecutingManager.getInstance();
		// Ten seconds ago is past the five seconds the reset waits for, and the finally puts it
		// back so later passes see no connection.
		TcpSession.last_connected_time = System.currentTimeMillis() - 10000;
		try {
			// each count pack follows a pass of the counter tasks
			long after = DateUtil.currentTime();
			assertNotNull(SentPacks.next(KubeMasterCountPack.class, p -> p.time > after));
			assertNotNull(SentPacks.next(KubeMasterCountPack.class, p -> p.time > after));
		} finally {
			TcpSession.last_connected_time = 0;
		}
		// Two passes ran with the old connection, yet the reset callback ran only once.
		assertEquals(1, resets.get());
	}

	@Test
	void textsGoOutAsATextPackWhenTheTextResetChanges() throws Exception {
		DataTextAgent texts = DataTextAgent.getInstance();
		texts.add((byte) 13, 1234, "agent-name");
		// Waiting on its queue, the text thread has read text_reset and takes the text before it sees the change.
		for (int i = 0; i < 1000 && texts.getState() != Thread.State.TIMED_WAITING; i++) {
			Thread.sleep(10);
		}
		Configure.getInstance().text_reset++;
		TextPack sent = SentPacks.next(TextPack.class, p -> p.records.stream().anyMatch(r -> r.hash == 1234));
		assertNotNull(sent);
		assertTrue(sent.records.stream().anyMatch(r -> "agent-name".equals(r.text)));
	}

	@Test
	void anOverflowAlertQueuesALogSinkPack() throws Exception {
		ExceptionAlert.getInstance().alert(ExceptionAlert.NEW_OVERFLOW, "Too big data - len=9");
		LogSinkPack log = SentPacks.next(LogSinkPack.class, p -> "Too big data - len=9".equals(p.content));
		assertNotNull(log);
		// The alert's kind arrives as the pack's title tag.
		assertEquals(ExceptionAlert.NEW_OVERFLOW, log.tags.getText("title"));
	}
}
