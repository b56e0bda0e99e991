/*
 * Keeps int-keyed values in insertion order, with all access locked on the table; put and setMax
 * both call trim afterwards, so a positive max always bounds the size.
 */
package valvadex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A thread-safe map of int keys in insertion order; setMax caps its size by dropping the oldest
 * entries.
 */
public class IntKeyLinkedMap<V> {
	private final LinkedHashMap<Integer, V> table = new LinkedHashMap<Integer, V>();
	private int max;

	public IntKeyLinkedMap<V> setMax(int max) {
		synchronized (table) {
			this.max = max;
			trim();
		}
		return this;
	}

	/**
	 * Removes keys from the front of the insertion order, the oldest first, and does nothing when
	 * max is 0 or below; e.g. max 2 with keys 5, 7, 9 drops 5.
	 */
	private void trim() {
		Iterator<Integer> it = table.keySet().iterator();
		while (max > 0 && table.size() > max) {
			it.next();
			it.remove();
		}
	}

	public V put(int key, V value) {
		synchronized (table) {
			// Putting an existing key replaces its value but keeps its old place in the order.
			V old = table.put(key, value);
			trim();
			return old;
		}
	}

	public boolean containsKey(int key) {
		synchronized (table) {
			return table.containsKey(key);
		}
	}

	public Enumeration<V> values() {
		synchronized (table) {
			return Collections.enumeration(new ArrayList<V>(table.values()));
		}
	}
}
