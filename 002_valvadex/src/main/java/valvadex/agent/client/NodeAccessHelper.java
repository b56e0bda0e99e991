/*
 * Command-line client that asks the master agent which node agent serves this node. It sends a
 * "getNodeAccess" MapValue carrying the message and Configure's node IP. It reads one reply over
 * TcpClient and prints the node agent's address alongside the master address it used. The host and
 * port default to Configure's master settings unless given as -host and -port.
 */
package valvadex.agent.client;

import valvadex.agent.Configure;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;
import valvadex.util.JarUtil;
import valvadex.util.ShellArg;

public class NodeAccessHelper {

	private static final String NODE_AGENT_PORT = "node.agent.port";
	private static final String NODE_AGENT_IP = "node.agent.ip";

	public static void main(String[] args) {
		ShellArg sa = new ShellArg(args);
		if (sa.hasKey("--help") || sa.hasKey("--h")) {
			usage();
			return;
		}

		String host = sa.get("-host", Configure.getMasterHost());
		// An explicit -port is read with default 0 when its value does not parse; otherwise the
		// configured master port is used.
		int port = sa.hasKey("-port") ? sa.getInt("-port", 0) : Configure.getMasterPort();
		String msg = sa.get("-msg", "");

		TcpClient client = new TcpClient();
		client.open(host, port);
		client.send(send(msg));
		byte[] result = client.read();
		client.close();

		recv(result, host, port);
	}

	private static void usage() {
		System.out.println(
				"java -cp " + JarUtil.getThisJarName(NodeAccessHelper.class) + " " + NodeAccessHelper.class.getName()
						+ " -host 127.0.0.1 -port 6600 -msg message");
	}

	private static void recv(byte[] result, String host, int port) {
		MapValue out = (MapValue) new DataInputX(result).readValue();
		// Output is printed only when the reply names a node agent IP; any other reply prints
		// nothing.
		if (out.containsKey(NODE_AGENT_IP)) {
			System.out.println("node_agent_host=" + out.get(NODE_AGENT_IP));
			System.out.println("node_agent_port=" + out.get(NODE_AGENT_PORT));
			System.out.println("master_agent_host=" + host);
			System.out.println("master_agent_port=" + port);
		}
	}

	private static byte[] send(String msg) {
		MapValue echo = new MapValue();
		echo.put("cmd", "getNodeAccess");
		echo.put("msg", msg);
		echo.put("nodeip", Configure.getNodeIp());
		return DataOutputX.toBytes(echo);
	}
}
