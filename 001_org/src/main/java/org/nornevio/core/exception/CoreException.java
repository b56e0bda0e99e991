package org.nornevio.core.exception;

/**
 * Unchecked base of the framework's exceptions, so callers may throw it without declaring it.
 */
@SuppressWarnings("serial")
public class CoreException extends RuntimeException {

	public CoreException(String message) {
		super(message);
	}

	public CoreException(Throwable cause) {
		super(cause);
	}

	public CoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
