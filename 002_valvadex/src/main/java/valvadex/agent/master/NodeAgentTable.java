/*
 * Holds registered node agent records keyed by oid in a CacheTable. It runs as a daemon thread,
 * started by the first getInstance call, that drops expired entries every 5 seconds. A keep time
 * of 60,000 (one minute in milliseconds) and a cap of 1000 rows are set when run begins.
 */
package valvadex.agent.master;

import java.util.Enumeration;

import valvadex.lang.value.MapValue;
import valvadex.util.CacheTable;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.ThreadUtil;

public class NodeAgentTable extends Thread {
	private static NodeAgentTable instance;

	public static synchronized NodeAgentTable getInstance() {
		if (instance == null) {
			instance = new NodeAgentTable();
			instance.setDaemon(true);
			instance.setName("NodeTable");
			instance.start();
		}
		return instance;
	}

	public CacheTable<Integer, MapValue> nodes = new CacheTable<>();

	@Override
	public void run() {
		nodes.setDefaultKeepTime(1 * 60 * 1000);
		nodes.setMaxRow(1000);

		for (;;) {
			ThreadUtil.sleep(5000);
			// Any error during clearing is ignored so the loop keeps going.
			try {
				nodes.clearExpiredItems();
			} catch (Throwable t) {
			}
		}
	}

	public void put(int key, MapValue val) {
		nodes.put(key, val);
	}

	public MapValue get(int key) {
		return nodes.get(key);
	}

	/**
	 * Returns a new map filled from the current keys, skipping any whose value reads back null.
	 */
	public IntKeyLinkedMap<MapValue> getAllNodes() {
		IntKeyLinkedMap<MapValue> out = new IntKeyLinkedMap<>();
		Enumeration<Integer> en = nodes.keys();
		while (en.hasMoreElements()) {
			int key = en.nextElement();
			MapValue val = nodes.get(key);
			if (val == null)
				continue;
			out.put(key, val);
		}
		return out;
	}

	/**
	 * Returns the first record whose text under key equals value; ChildReqestProcess uses it to
	 * find a node by nodeip.
	 */
	public MapValue getByProperty(String key, String value) {
		Enumeration<Integer> keys = nodes.keys();
		while (keys.hasMoreElements()) {
			int oid = keys.nextElement();
			MapValue v = nodes.get(oid);
			if (v != null && v.containsKey(key) && value != null && value.equals(v.getText(key))) {
				return v;
			}
		}
		return null;
	}

}
