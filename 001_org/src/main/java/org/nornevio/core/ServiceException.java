package org.nornevio.core;

/**
 * {@link ServiceException} is thrown when any {@code Service} method or job is
 * unable to perform its intendent function successfully e.g. when an exception
 * is thrown during job method execution
 */
@SuppressWarnings("javadoc")
public class ServiceException extends Exception {

	/**
	 * The message should describe which service method or job failed.
	 */
	public ServiceException(String string) {
		super(string);
	}
}
