/*
 * Core exception for the web server layer, built from either a message or a wrapped cause.
 */
package org.nornevio.web.common.server;

import org.nornevio.core.exception.CoreException;

@SuppressWarnings("serial")
public class WebServerException extends CoreException {

    public WebServerException(String message) {
        super(message);
    }

    public WebServerException(Throwable cause) {
        super(cause);
    }
}
