/*
 * Runs the master and confbase servers in a child JVM and checks them from this one. The
 * command-line clients Echo and NodeAccessHelper run as further JVMs; the other tests send a
 * MapValue request over TcpClient and decode the single reply. startServers picks two free
 * loopback ports, writes them into the home's configuration with a confbase file to serve, and
 * starts a KubeApiServer for the master's pod queries. It then waits up to 30 s for both ports to
 * accept connections. stopServers destroys the child, forcibly if it is still alive after 10 s,
 * then stops the API server.
 */
package valvadex.agent.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.kubeapi.KubeApiServer;
import valvadex.agent.Configure;
import valvadex.agent.net.master.ChildTcpServer;
import valvadex.confbase.core.ConfigManager;
import valvadex.confbase.net.TcpServer;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.TextValue;
import valvadex.lang.value.Value;

/**
 * The master for node and micro agents and the confbase config server run in a JVM of their own,
 * started as App starts them and stopped after the tests; the clients talk to them over loopback.
 */
class MasterAndClientsTest {
	@TempDir
	static Path home;
	static int masterPort;
	static int confbasePort;
	/**
	 * The child JVM running Servers.main; it is held so that stopServers can end it.
	 */
	static Process servers;
	static KubeApiServer api;

	/** The servers' JVM: the agent's configuration, then the servers, as AgentBoot and App start them. */
	public static class Servers {
		public static void main(String[] args) throws Exception {
			// The configuration is reloaded first, so the servers bind the ports that were written
			// into the home's files.
			Configure.getInstance().reload();
			ChildTcpServer.getInstance();
			TcpServer.getInstance();
			ConfigManager.getInstance();
			// Keeps the child alive until the parent destroys the process.
			Thread.sleep(Long.MAX_VALUE);
		}
	}

	@BeforeAll
	static void startServers() throws Exception {
		masterPort = freePort();
		confbasePort = freePort();
		// master_listen_port and the confbase listen_port carry the two ports just found free.
		Files.writeString(home.resolve("valvadex.master.conf"), "master_listen_port=" + masterPort
				+ "\ncollect_apiserver_metric_by_leader=true\nkubeapi_interval=300\n");
		Files.writeString(home.resolve("valvadex.confbase.conf"), "listen_port=" + confbasePort + "\n");
		Files.createDirectories(home.resolve("confbase"));
		// app.conf is the file whose name=web value confbaseAnswersTheConfigOfAFileItHolds expects
		// back.
		Files.writeString(home.resolve("confbase/app.conf"), "level=1\nname=web\n");
		// Heap buffers, as netty hands out with -Dio.netty.noPreferDirect=true: frames are read from their offset.
		ProcessBuilder pb = java(Servers.class, List.of());
		// Each add at index 1 places the option right after the java executable, ahead of -cp and
		// the main class, where JVM options must go. Later adds land before earlier ones, and the
		// order does not matter among -D options.
		pb.command().add(1, "-Dio.netty.noPreferDirect=true");
		api = new KubeApiServer(new File("src/test/resources/kube"), home.resolve("serviceaccount").toFile(), 0);
		pb.command().add(1, "-Dvalvadex.kube.serviceaccount=" + home.resolve("serviceaccount"));
		pb.command().add(1, "-Dvalvadex.kube.url=https://127.0.0.1:" + api.getPort());
		servers = pb.redirectErrorStream(true).redirectOutput(home.resolve("servers.log").toFile()).start();
		// Polls every 100 ms; the assert fails if 30 s pass or the child has exited.
		for (long end = System.currentTimeMillis() + 30000; !(listening(masterPort) && listening(confbasePort));) {
			assertTrue(System.currentTimeMillis() < end && servers.isAlive(), "servers did not start");
			Thread.sleep(100);
		}
	}

	@AfterAll
	static void stopServers() throws Exception {
		servers.destroy();
		if (!servers.waitFor(10, TimeUnit.SECONDS)) {
			// If the child ignores destroy for 10 s, it is killed forcibly and awaited for up to
			// 10 s more.
			servers.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
		api.stop();
	}

	private static int freePort() throws IOException {
		// Port 0 asks the system for a free loopback port. The socket is closed on return, so a
		// server can bind that port.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	private static boolean listening(int port) {
		// A completed connect shows that something is listening on the port; the socket is closed
		// at once.
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static ProcessBuilder java(Class<?> main, List<String> args) {
		// Uses this JVM's java binary and class path, so the child sees the same classes and the
		// test's home.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), "-Dvalvadex.home=" + home, main.getName());
		pb.command().addAll(args);
		return pb;
	}

	/** Runs a command-line client in its own JVM and returns what it printed. */
	private static String run(ProcessBuilder pb) throws Exception {
		// Error output is merged into standard output, so the returned text includes both; the
		// process must end within 30 s.
		Process p = pb.redirectErrorStream(true).start();
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static MapValue request(int port, Object... keyValues) {
		return (MapValue) answer(port, keyValues);
	}

	private static Value answer(int port, Object... keyValues) {
		MapValue m = new MapValue();
		// Arguments alternate key and value. A Boolean stays boolean, any Number is widened to
		// long, and anything else is cast to String. For example, "oid", 7 stores the long 7.
		for (int i = 0; i < keyValues.length; i += 2) {
			if (keyValues[i + 1] instanceof Boolean) {
				m.put((String) keyValues[i], (Boolean) keyValues[i + 1]);
			} else if (keyValues[i + 1] instanceof Number) {
				m.put((String) keyValues[i], ((Number) keyValues[i + 1]).longValue());
			} else {
				m.put((String) keyValues[i], (String) keyValues[i + 1]);
			}
		}
		// One request per connection: open, send the encoded map, read one reply frame, close.
		// readValue then decodes whichever Value the server sent.
		TcpClient client = new TcpClient();
		assertTrue(client.open("127.0.0.1", port));
		client.send(DataOutputX.toBytes(m));
		byte[] answer = client.read();
		client.close();
		assertNotNull(answer);
		return new DataInputX(answer).readValue();
	}

	@Test
	void echoPrintsTheMastersAnswer() throws Exception {
		String out = run(java(Echo.class, List.of("-host", "127.0.0.1", "-port", "" + masterPort, "-msg", "hello-master")));
		assertTrue(out.contains("hello-master") && out.contains("ok"), out);
	}

	@Test
	void nodeAccessHelperPrintsTheNodeAgentRegisteredForItsNodeIp() throws Exception {
		// Registers a node agent for node-1. A micro agent that names node-1 then gets that node
		// agent's port 6610 back.
		assertTrue(request(masterPort, "cmd", "regist", "oid", 7, "kube.node", true, "nodename", "node-1", "nodeip", "127.0.0.1",
				"node.agent.ip", "127.0.0.1", "node.agent.port", 6610).getBoolean("ok"));
		MapValue micro = request(masterPort, "cmd", "regist", "oid", 8, "kube.micro", true, "onode_name", "node-1");
		assertEquals(6610, micro.getInt("node.agent.port"));

		ProcessBuilder pb = java(NodeAccessHelper.class, List.of("-host", "127.0.0.1", "-port", "" + masterPort));
		// NODE_IP is the node address by which the helper finds the node agent registered above.
		pb.environment().put("NODE_IP", "127.0.0.1");
		String out = run(pb);
		assertTrue(out.contains("node_agent_host=127.0.0.1") && out.contains("node_agent_port=6610"), out);
	}

	@Test
	void confbaseAnswersTheConfigOfAFileItHolds() throws Exception {
		long filetime = home.resolve("confbase/app.conf").toFile().lastModified();
		// filetime 0 returns the config together with the file's time. Sending that time back
		// returns no config, because the file is unchanged.
		MapValue answer = request(confbasePort, "cmd", "get", "id", "app", "filetime", 0);
		assertEquals(filetime, answer.getLong("filetime"));
		assertEquals("web", answer.getMap("config").getText("name"));
		assertFalse(request(confbasePort, "cmd", "get", "id", "app", "filetime", filetime).containsKey("config"));
		Thread.sleep(3000); // in the server's first 3 seconds an unknown id is answered as one that may exist
		assertFalse(request(confbasePort, "cmd", "get", "id", "no-such-id", "filetime", 0).getBoolean("exist"));
	}

	@Test
	void confbaseKeepsAFileOfBlankValues() throws Exception {
		// blank.conf holds a key with an empty value; the test passes when the file still exists
		// after a reload.
		Files.writeString(home.resolve("confbase/blank.conf"), "level=\n");
		Files.writeString(home.resolve("confbase/next.conf"), "level=2\n");
		// one reload reads both files: once it serves next, it has read blank too
		for (long end = System.currentTimeMillis() + 30000; !request(confbasePort, "cmd", "get", "id", "next", "filetime", 0).containsKey("config");) {
			assertTrue(System.currentTimeMillis() < end, "next.conf was not loaded");
			Thread.sleep(200);
		}
		assertTrue(Files.exists(home.resolve("confbase/blank.conf")));
	}

	@Test
	void theMasterAnswersANodesPodsFromTheKubernetesApi() throws Exception {
		Value answer = answer(masterPort, "cmd", "getPodsByNode", "nodeName", "node-1");
		// Until the master holds the node's pods the reply is a MapValue. The request is retried
		// every 500 ms, for up to 20 s, until the reply becomes text.
		for (long end = System.currentTimeMillis() + 20000; answer instanceof MapValue && System.currentTimeMillis() < end;) {
			Thread.sleep(500);
			answer = answer(masterPort, "cmd", "getPodsByNode", "nodeName", "node-1");
		}
		String pods = ((TextValue) answer).value;
		// Only pods scheduled on node-1 may be listed; invoice-0 must not appear.
		assertTrue(pods.contains("web-7d9f-abcde") && !pods.contains("invoice-0"), pods);
	}

	@Test
	void badCommandsAndFramesAreRefused() throws Exception {
		assertEquals("Unknown cmd nothing", request(masterPort, "cmd", "nothing").getText("reason"));
		assertTrue(request(masterPort, "msg", "no command").getBoolean("fail"));
		assertTrue(request(masterPort, "cmd", "regist", "oid", 0).getBoolean("fail"));
		assertTrue(request(masterPort, "cmd", "getNodeAccess", "nodeip", "127.0.0.9").getBoolean("fail"));
		// No pod of the Kubernetes API runs on this node, so the node's pods are not known.
		assertTrue(request(masterPort, "cmd", "getPodsByNode", "nodeName", "node-9").getBoolean("fail"));
		assertEquals("Unknown cmd put", request(confbasePort, "cmd", "put").getText("reason"));

		TcpClient client = new TcpClient();
		assertTrue(client.open("127.0.0.1", masterPort));
		// A frame with header 0xCAFE and length -1 gets no reply: the client's read returns null.
		client.dout.writeShort(0xCAFE).writeInt(-1).flush();
		assertNull(client.read());
	}
}
