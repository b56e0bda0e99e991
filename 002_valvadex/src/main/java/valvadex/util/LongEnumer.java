package valvadex.util;

/**
 * Walks a sequence of longs.
 */
public interface LongEnumer {
	boolean hasMoreElements();

	long nextLong();
}
