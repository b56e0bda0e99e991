package valvadex.util;

import java.util.LinkedList;

/**
 * A bounded queue between threads: put never blocks and refuses items when full; get waits for
 * an item.
 */
public class RequestQueue<V> {
	private final LinkedList<V> queue = new LinkedList<V>();
	private int capacity;

	public RequestQueue(int capacity) {
		this.capacity = capacity;
	}

	/** Adds the item unless the queue is full; returns whether it was added. */
	public synchronized boolean put(V v) {
		if (queue.size() >= capacity)
			return false;
		queue.add(v);
		notifyAll();
		return true;
	}

	/** Waits until an item is there and takes it. */
	public synchronized V get() {
		while (queue.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
		return queue.removeFirst();
	}

	/** Waits at most timeout ms for an item; null if none came. */
	public synchronized V get(long timeout) {
		long end = System.currentTimeMillis() + timeout;
		long left = timeout;
		while (queue.isEmpty() && left > 0) {
			try {
				wait(left);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
			left = end - System.currentTimeMillis();
		}
		return queue.isEmpty() ? null : queue.removeFirst();
	}

	public synchronized int size() {
		return queue.size();
	}

	public synchronized int getCapacity() {
		return capacity;
	}
}
