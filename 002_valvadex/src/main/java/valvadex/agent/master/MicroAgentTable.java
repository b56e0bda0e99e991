/*
 * Holds registered micro agent records keyed by oid in a CacheTable. It runs as a daemon thread,
 * started by the first getInstance call, that clears expired entries every 5 seconds. The keep
 * time of 60,000 (one minute in milliseconds) and the 1000-row cap are applied only once the
 * thread starts running.
 */
package valvadex.agent.master;

import java.util.Enumeration;

import valvadex.lang.value.MapValue;
import valvadex.util.CacheTable;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.ThreadUtil;

public class MicroAgentTable extends Thread {
	private static MicroAgentTable instance;

	public static synchronized MicroAgentTable getInstance() {
		if (instance == null) {
			instance = new MicroAgentTable();
			instance.setDaemon(true);
			instance.setName("MicroTable");
			instance.start();
		}
		return instance;
	}

	public CacheTable<Integer, MapValue> micros = new CacheTable<>();

	@Override
	public void run() {
		micros.setDefaultKeepTime(1 * 60 * 1000);
		micros.setMaxRow(1000);

		for (;;) {
			ThreadUtil.sleep(5000);
			// Errors from clearing are swallowed so one failure does not end the loop.
			try {
				micros.clearExpiredItems();
			} catch (Throwable t) {
			}
		}
	}

	public void put(int key, MapValue val) {
		micros.put(key, val);
	}

	public MapValue get(int key) {
		return micros.get(key);
	}

	/**
	 * Copies the current entries into a new map; a key whose value is gone by the time it is read
	 * is skipped.
	 */
	public IntKeyLinkedMap<MapValue> getAllMicros() {
		IntKeyLinkedMap<MapValue> out = new IntKeyLinkedMap<>();
		Enumeration<Integer> en = micros.keys();
		while (en.hasMoreElements()) {
			int key = en.nextElement();
			MapValue val = micros.get(key);
			if (val == null)
				continue;
			out.put(key, val);
		}
		return out;
	}

	/**
	 * Linear scan that returns the first record whose text under key equals value; a null value
	 * matches nothing.
	 */
	public MapValue getByProperty(String key, String value) {
		Enumeration<Integer> keys = micros.keys();
		while (keys.hasMoreElements()) {
			int oid = keys.nextElement();
			MapValue v = micros.get(oid);
			if (v != null && v.containsKey(key) && value != null && value.equals(v.getText(key))) {
				return v;
			}
		}
		return null;
	}

}
