/*
 * A CoreException subtype whose constructors pass a message, a cause, or both straight to the
 * superclass.
 */
package org.nornevio.service.exception;

import org.nornevio.core.exception.CoreException;

public class AppEntryPointException extends CoreException {

	public AppEntryPointException(String message, Throwable cause) {
		super(message, cause);
	}

	public AppEntryPointException(Throwable cause) {
		super(cause);
	}

	public AppEntryPointException(String message) {
		super(message);
	}
}
