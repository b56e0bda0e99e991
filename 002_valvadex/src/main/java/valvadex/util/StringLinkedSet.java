package valvadex.util;

/**
 * A thread-safe set of strings in insertion order.
 */
public class StringLinkedSet extends LinkedSet<String> {

	public String[] getArray() {
		return getArray(new String[0]);
	}
}
