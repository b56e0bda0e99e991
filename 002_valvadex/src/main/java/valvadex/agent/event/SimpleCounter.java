/*
 * Counts additions and reports how many arrived since the previous diff call.
 */
package valvadex.agent.event;

public class SimpleCounter {
	private long counter;
	private long lastCounter;

	public void add() {
		this.counter ++;
	}

	public long diff() {
		long diff = counter - lastCounter;
		lastCounter = counter;
		return diff;
	}

	public long getCounter() {
		return counter;
	}
}
