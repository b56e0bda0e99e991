/*
 * Unchecked error that JacksonXmlMarshaller.fromXml throws, wrapping the Jackson failure that
 * stopped XML being read into the requested class.
 */
package org.nornevio.marshaller.exception;

import org.nornevio.core.exception.CoreException;

public class UnmarshalException extends CoreException {

	public UnmarshalException(Throwable cause) {
		super(cause);
	}
	
	public UnmarshalException(String message) {
    super(message);
  }
}
