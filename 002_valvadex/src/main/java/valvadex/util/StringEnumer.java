package valvadex.util;

/**
 * Walks a sequence of strings.
 */
public interface StringEnumer {
	boolean hasMoreElements();

	String nextString();
}
