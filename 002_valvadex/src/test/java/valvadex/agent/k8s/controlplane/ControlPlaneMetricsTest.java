/*
 * Runs the agent's apiserver, etcd and scheduler metric handlers against a local
 * ControlPlaneHelper that serves fixed JSON series, and checks the packs they queue. The test
 * writes a config that enables the three collectors and names the helper's address. It then calls
 * each handler's process once by reflection, after moving the server clock into a new minute. Next
 * it moves the clock on and waits for the handlers' own ticks. Last, it points the client at a
 * socket that never answers to check the read timeout, and the helper is stopped in the finally
 * whatever fails.
 */
package valvadex.agent.k8s.controlplane;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import controlplanehelper.ControlPlaneHelper;
import valvadex.agent.Configure;
import valvadex.agent.k8s.controlplane.apiserver.ApiserverMetricsHandler;
import valvadex.agent.k8s.controlplane.etcd.EtcdMetricsHandler;
import valvadex.agent.k8s.controlplane.scheduler.KubeSchedulerMetricsHandler;
import valvadex.agent.net.SentPacks;
import valvadex.exec.SingletonLoop;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.StatGeneralPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.DateUtil;

class ControlPlaneMetricsTest {

	@Test
	void eachHandlerQueuesThePacksBuiltFromTheHelpersSeries(@TempDir(cleanup = CleanupMode.NEVER) Path home) throws Exception {
		// Port 0 lets the system choose a free port, which getPort then reports for the config.
		ControlPlaneHelper helper = new ControlPlaneHelper(0)
				.series("/go-threads", "[{\"instance\":\"apiserver-1\",\"gauge\":12}]")
				.series("/etcd-server-has-leader", "[{\"instance\":\"etcd-1\",\"gauge\":1},{\"instance\":\"etcd-2\"}]")
				.series("/etcd-server-leader-changes-seen-total", "[{\"instance\":\"etcd-1\",\"counter\":2}]")
				.series("/kube-scheduler", "[{\"instance\":\"scheduler-1\",\"pendingPodsActive\":3,\"pendingPodsBackoff\":0,"
						+ "\"pendingPodsGated\":0,\"pendingPodsUnschedulable\":1,\"preemptionAttemptsTotal\":2,\"preemptionVictimCount\":1}]")
				.start();
		try {
			Files.writeString(home.resolve("valvadex.master.conf"), "collect_control_plane_monitoring_enabled=true\n"
					+ "collect_etcd_monitoring_enabled=true\ncollect_kube_scheduler_monitoring_enabled=true\n"
					+ "control_plane_helper_address=127.0.0.1:" + helper.getPort() + "\nmaster_to_control_plane_read_timeout=1000\n");
			System.setProperty("valvadex.home", home.toString());
			Configure.getInstance().reload();
			SentPacks.start();

			// The handlers collect on their first tick in a new minute: before each, the server's clock is set into the next one.
			Method process = SingletonLoop.class.getDeclaredMethod("process");
			process.setAccessible(true);
			for (SingletonLoop handler : new SingletonLoop[] { ApiserverMetricsHandler.getInstance(), EtcdMetricsHandler.getInstance(),
					KubeSchedulerMetricsHandler.getInstance() }) {
				// Floors to the current minute, steps one minute on and adds 100 ms. At 90,000 ms
				// that gives 90,000 / 60,000 = 1, then 2 × 60,000 + 100 = 120,100.
				DateUtil.setServerTime((System.currentTimeMillis() / 60000 + 1) * 60000 + 100, 1.0);
				process.invoke(handler);
			}

			StatGeneralPack threads = SentPacks.next(StatGeneralPack.class, p -> "kube_go_threads".equals(p.id));
			assertTrue(text(threads).contains("apiserver-1"));
			StatGeneralPack leader = SentPacks.next(StatGeneralPack.class, p -> "kube_etcd_server_has_leader".equals(p.id));
			assertTrue(text(leader).contains("etcd-1"));
			// a row without its gauge is left out, and the metrics after it are still sent
			assertNotNull(SentPacks.next(StatGeneralPack.class, p -> "kube_etcd_server_leader_changes_seen_total".equals(p.id)));
			TagCountPack scheduler = SentPacks.next(TagCountPack.class, p -> "kube_scheduler".equals(p.category));
			assertNotNull(scheduler);
			assertEquals("scheduler-1", scheduler.tags.getText("instance"));
			assertEquals(1, scheduler.fields.getLong("preemptionVictimCount"));

			// Ticks drift past a minute's first second: the minute is still collected, on its first tick.
			long minute = (System.currentTimeMillis() / 60000 + 2) * 60000;
			DateUtil.setServerTime(minute + 1005, 1.0);
			assertNotNull(SentPacks.next(StatGeneralPack.class, p -> "kube_go_threads".equals(p.id) && p.time == minute));
			assertNotNull(SentPacks.next(StatGeneralPack.class, p -> "kube_etcd_server_has_leader".equals(p.id) && p.time == minute));
			assertNotNull(SentPacks.next(TagCountPack.class, p -> "kube_scheduler".equals(p.category) && p.time == minute));

			// A helper that takes the connection and never answers: the request fails after the read timeout, in milliseconds.
			try (ServerSocket silent = new ServerSocket(0)) {
				Configure.getInstance().control_plane_helper_address = "127.0.0.1:" + silent.getLocalPort();
				// execute must give null when the read fails, and the 10 second limit fails the
				// test if the call hangs instead.
				assertNull(assertTimeoutPreemptively(Duration.ofSeconds(10),
						() -> ControlPlaneHelperHttpClient.getInstance().execute("/go-threads", Object.class)));
			}
		} finally {
			helper.stop();
		}
	}

	private static String text(StatGeneralPack p) {
		assertNotNull(p);
		// ISO-8859-1 maps every byte to one char, so names written as ASCII can be found with
		// contains.
		return new String(DataOutputX.toBytes(p), StandardCharsets.ISO_8859_1);
	}
}
