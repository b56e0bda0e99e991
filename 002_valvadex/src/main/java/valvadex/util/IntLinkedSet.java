package valvadex.util;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * A thread-safe set of ints in insertion order; setMax caps its size by dropping the oldest.
 */
public class IntLinkedSet {
	private final LinkedHashSet<Integer> set = new LinkedHashSet<Integer>();
	private int max;

	public synchronized IntLinkedSet setMax(int max) {
		this.max = max;
		trim();
		return this;
	}

	private void trim() {
		Iterator<Integer> it = set.iterator();
		while (max > 0 && set.size() > max) {
			it.next();
			it.remove();
		}
	}

	public synchronized boolean put(int v) {
		boolean added = set.add(v);
		trim();
		return added;
	}

	public synchronized boolean contains(int v) {
		return set.contains(v);
	}

	public synchronized void clear() {
		set.clear();
	}
}
