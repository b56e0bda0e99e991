/*
 * Drives the agent's ControlHandler with request ParamPacks and checks the answers it queues for
 * the server, which are read back through SentPacks. The class-wide setup builds an agent home in
 * a temporary directory, points valvadex.home at it and reloads Configure. Every test therefore
 * shares that home, the one handler and the one SentPacks queue. send builds a request from
 * alternating keys and values, and ask sends one and waits for the response pack with the same id.
 */
package valvadex.agent.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.net.SentPacks;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.ZipPack;
import valvadex.lang.value.MapValue;

class ControlHandlerTest {
	@TempDir
	static Path home;

	@BeforeAll
	static void agentHome() throws Exception {
		Files.writeString(home.resolve("valvadex.master.conf"), "text_reset=0\n");
		Files.createDirectories(home.resolve("confbase"));
		Files.writeString(home.resolve("confbase/app.conf"), "level=1\n");
		System.setProperty("valvadex.home", home.toString());
		Configure.getInstance().reload();
		// Touching SentPacks here runs its static setup, which gives the two sender threads their
		// filler items and starts the drain thread, so it has to happen before anything is queued.
		SentPacks.start();
		Logger.println("ControlHandlerTest", "a line for the log files");
	}

	/**
	 * Keys sit at even indexes and values at odd ones. A MapValue goes in as a map and anything
	 * else as String.valueOf text, so send(23, "pos", -1) stores "-1". An odd count of arguments
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static void send(int id, Object... keyValues) {
		ParamPack p = new ParamPack();
		p.id = id;
		for (int i = 0; i < keyValues.length; i += 2) {
			if (keyValues[i + 1] instanceof MapValue) {
				p.put((String) keyValues[i], (MapValue) keyValues[i + 1]);
			} else {
				p.put((String) keyValues[i], String.valueOf(keyValues[i + 1]));
			}
		}
		ControlHandler.getInstance().add(p);
	}

	private static ParamPack ask(int id, Object... keyValues) throws InterruptedException {
		send(id, keyValues);
		// The response flag tells an answer apart from a request with the same id, and a null
		// after SentPacks' 30 second wait fails the test.
		ParamPack r = SentPacks.next(ParamPack.class, x -> x.id == id && x.response);
		assertNotNull(r, "no answer to id " + id);
		return r;
	}

	private static MapValue map(String key, String value) {
		MapValue m = new MapValue();
		m.put(key, value);
		return m;
	}

	@Test
	void eachCommandAnswersFromTheAgentsState() throws Exception {
		MapValue written = (MapValue) ask(14, "config", map("text_reset", "7")).get("config");
		assertEquals("7", written.getText("text_reset"));
		assertEquals("7", ask(4).getText("text_reset"));

		long id = Thread.currentThread().getId();
		assertTrue(((MapValue) ask(7).get("thread_list")).getList("id").size() > 1);
		assertEquals(Thread.currentThread().getName(), ((MapValue) ask(8, "thread_id", id).get("" + id)).getText("Thread Name"));
		assertEquals(System.getProperty("java.version"), ((MapValue) ask(12).get("env")).getText("java.version"));
		assertTrue(((MapValue) ask(13).get("gc")).getLong("before-t") > 0);
		assertNotNull(ask(18).get("files"));
		assertNotNull(ask(9));

		MapValue files = (MapValue) ask(22).get("files");
		String log = files.keys().nextString();
		assertTrue(ask(23, "file", log, "pos", -1, "length", 100).getText("text").contains("a line for the log files"));

		assertEquals("2", ((MapValue) ask(104, "config_id", "app", "config", map("level", "2")).get("config")).getText("level"));
		assertEquals("2", ask(103, "config_id", "app").getText("level"));
	}

	@Test
	void aConfbaseConfigIsReadInTheCharsetItIsSavedIn() throws Exception {
		// Files.writeString saves UTF-8, so the é reads back only if the config is read as UTF-8.
		Files.writeString(home.resolve("confbase/site.conf"), "title=Café\n");
		assertEquals("Café", ask(103, "config_id", "site").getText("title"));
	}

	@Test
	void commandErrorsAnswerTheError() throws Exception {
		assertEquals("invalid data", ask(19, "file", "x.jar").getText("error"));
		// No Kubernetes API is reachable: the query answers the request pack as it came.
		assertEquals("pod", ask(48, "cmd", "pod").getText("cmd"));
		// Without a namespace the answer goes once, zipped: the next answer of id 39 or 13 is the one to 13.
		send(39, "cmd", "pod");
		assertNotNull(SentPacks.next(ZipPack.class, z -> z.recordCount == 1));
		send(13);
		assertEquals(13, SentPacks.next(ParamPack.class, x -> x.id == 39 || x.id == 13).id);
	}
}
