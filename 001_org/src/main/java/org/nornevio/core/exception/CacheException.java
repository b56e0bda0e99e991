/*
 * Wraps any Throwable by passing it as the cause to CoreException.
 */
package org.nornevio.core.exception;

@SuppressWarnings("serial")
public class CacheException extends CoreException {

	public CacheException(Throwable e) {
		super(e);
	}

}
