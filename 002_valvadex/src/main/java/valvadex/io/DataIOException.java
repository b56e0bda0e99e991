package valvadex.io;

/**
 * An I/O failure while writing or reading the binary format, unchecked so chained writes stay
 * plain.
 */
public class DataIOException extends RuntimeException {

	public DataIOException(String message, Throwable cause) {
		super(message, cause);
	}
}
