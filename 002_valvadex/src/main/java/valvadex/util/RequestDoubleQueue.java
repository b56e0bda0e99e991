package valvadex.util;

import java.util.LinkedList;

/**
 * Two bounded queues read as one: get takes from the first while it has items, then from the
 * second, and waits while both are empty. A put to a full queue is refused.
 */
public class RequestDoubleQueue<V> {
	private final LinkedList<V> queue1 = new LinkedList<V>();
	private final LinkedList<V> queue2 = new LinkedList<V>();
	private int capacity1;
	private int capacity2;

	public RequestDoubleQueue(int capacity1, int capacity2) {
		setCapacity(capacity1, capacity2);
	}

	public synchronized void setCapacity(int capacity1, int capacity2) {
		this.capacity1 = capacity1;
		this.capacity2 = capacity2;
	}

	public synchronized boolean put1(V v) {
		return put(queue1, capacity1, v);
	}

	public synchronized boolean put2(V v) {
		return put(queue2, capacity2, v);
	}

	private boolean put(LinkedList<V> q, int capacity, V v) {
		if (q.size() >= capacity)
			return false;
		q.add(v);
		notifyAll();
		return true;
	}

	public synchronized V get() {
		while (queue1.isEmpty() && queue2.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
		return queue1.isEmpty() ? queue2.removeFirst() : queue1.removeFirst();
	}
}
