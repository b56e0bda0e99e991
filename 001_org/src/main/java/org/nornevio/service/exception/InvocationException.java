package org.nornevio.service.exception;

import org.nornevio.core.exception.CoreException;

/**
 * Raised when an operation cannot be located, prepared or invoked.
 */
@SuppressWarnings("serial")
public class InvocationException extends CoreException {

	public InvocationException(String message) {
		super(message);
	}

	public InvocationException(Throwable cause) {
		super(cause);
	}

	public InvocationException(String message, Throwable cause) {
		super(message, cause);
	}
}
