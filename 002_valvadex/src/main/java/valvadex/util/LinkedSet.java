package valvadex.util;

import java.util.LinkedHashSet;

/**
 * A thread-safe set in insertion order.
 */
public class LinkedSet<V> {
	private final LinkedHashSet<V> set = new LinkedHashSet<V>();

	public synchronized boolean put(V v) {
		return set.add(v);
	}

	public synchronized boolean contains(V v) {
		return set.contains(v);
	}

	public synchronized int size() {
		return set.size();
	}

	/** The elements in order, in arr when it is big enough. */
	public synchronized V[] getArray(V[] arr) {
		return set.toArray(arr);
	}
}
