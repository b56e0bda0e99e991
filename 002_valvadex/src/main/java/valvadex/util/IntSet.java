/*
 * Records ints under the object lock; put returns false when the value was already present.
 */
package valvadex.util;

import java.util.HashSet;

/**
 * A thread-safe set of ints.
 */
public class IntSet {
	private final HashSet<Integer> set = new HashSet<Integer>();

	public synchronized boolean put(int v) {
		return set.add(v);
	}

	public synchronized boolean contains(int v) {
		return set.contains(v);
	}
}
