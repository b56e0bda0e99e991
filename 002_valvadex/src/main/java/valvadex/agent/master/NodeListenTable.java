/*
 * Maps node names to the host and port their node agent listens on, as reported at node
 * registration, capped by setMax at 2000 entries. Its daemon thread, started by the first
 * getInstance call, only sleeps in 3-second steps and never touches the map. A put for the same
 * node replaces its address.
 */
package valvadex.agent.master;

import valvadex.lang.var.ADDR;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.ThreadUtil;

public class NodeListenTable extends Thread {
	private static NodeListenTable instance;

	public static synchronized NodeListenTable getInstance() {
		if (instance == null) {
			instance = new NodeListenTable();
			instance.setDaemon(true);
			instance.setName("NodeTable");
			instance.start();
		}
		return instance;
	}

	public StringKeyLinkedMap<ADDR> nodes = new StringKeyLinkedMap<ADDR>().setMax(2000);

	@Override
	public void run() {
		for (;;) {
			ThreadUtil.sleep(3000);
		}
	}

	public void put(String node, String host, int port) {
		nodes.put(node, new ADDR(host, port));
	}

	public ADDR get(String node) {
		return nodes.get(node);
	}

}
