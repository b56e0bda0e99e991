/*
 * Unchecked error that JacksonXmlMarshaller.toXml throws, wrapping the Jackson failure that
 * stopped an object being written.
 */
package org.nornevio.marshaller.exception;

import org.nornevio.core.exception.CoreException;

public class MarshalException extends CoreException {

	public MarshalException(Throwable cause) {
		super(cause);
	}
	
	public MarshalException(String message) {
    super(message);
  }
}
