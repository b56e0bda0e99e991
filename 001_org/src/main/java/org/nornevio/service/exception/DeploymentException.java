package org.nornevio.service.exception;

import org.nornevio.core.exception.CoreException;

/**
 * Raised when a service cannot be deployed to its container.
 */
@SuppressWarnings("serial")
public class DeploymentException extends CoreException {

	public DeploymentException(String message) {
		super(message);
	}
}
