package org.nornevio.service.job;

import org.nornevio.core.exception.CoreException;

/**
 * Raised when a job token cannot be turned into a submitted job.
 */
@SuppressWarnings("serial")
public class JobExecutionException extends CoreException {

	public JobExecutionException(Throwable cause) {
		super(cause);
	}
}
