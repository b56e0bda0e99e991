package valvadex.util;

import java.util.LinkedHashMap;

/**
 * A thread-safe map from int to int in insertion order; a missing key reads as 0.
 */
public class IntIntLinkedMap {
	private final LinkedHashMap<Integer, Integer> table = new LinkedHashMap<Integer, Integer>();

	/** Adds value to the key's current value and returns the sum. */
	public synchronized int add(int key, int value) {
		int sum = get(key) + value;
		table.put(key, sum);
		return sum;
	}

	public synchronized int get(int key) {
		Integer v = table.get(key);
		return v == null ? 0 : v;
	}

	public synchronized int[] keyArray() {
		int[] out = new int[table.size()];
		int i = 0;
		for (int k : table.keySet())
			out[i++] = k;
		return out;
	}
}
