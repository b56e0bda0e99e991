/*
 * Holds long-keyed values in insertion order, with every access synchronized on the map object.
 */
package valvadex.util;

import java.util.LinkedHashMap;

/**
 * A thread-safe map of long keys in insertion order.
 */
public class LongKeyLinkedMap<V> {
	private final LinkedHashMap<Long, V> table = new LinkedHashMap<Long, V>();

	public synchronized V put(long key, V value) {
		return table.put(key, value);
	}

	public synchronized V get(long key) {
		return table.get(key);
	}

	public synchronized int size() {
		return table.size();
	}

	public synchronized LongEnumer keys() {
		// The keys are copied under the lock, so the enumerator walks this snapshot and later puts
		// do not change it.
		final Long[] keys = table.keySet().toArray(new Long[0]);
		return new LongEnumer() {
			int i = 0;

			public boolean hasMoreElements() {
				return i < keys.length;
			}

			public long nextLong() {
				return keys[i++];
			}
		};
	}
}
