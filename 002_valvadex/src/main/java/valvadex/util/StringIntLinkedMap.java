package valvadex.util;

import java.util.LinkedHashMap;

/**
 * A thread-safe map from string to int in insertion order; a missing key reads as 0.
 */
public class StringIntLinkedMap {
	private final LinkedHashMap<String, Integer> table = new LinkedHashMap<String, Integer>();

	public synchronized int get(String key) {
		Integer v = table.get(key);
		return v == null ? 0 : v;
	}

	/** Adds n to the key's count. */
	public synchronized void add(String key, int n) {
		table.merge(key, n, Integer::sum);
	}

	public synchronized String[] keyArray() {
		return table.keySet().toArray(new String[0]);
	}

	public synchronized int size() {
		return table.size();
	}
}
