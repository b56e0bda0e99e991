package org.nornevio.service.job;

import org.nornevio.core.service.RequestMethod;
import org.nornevio.core.service.annotation.ServiceOp;

/**
 * This interface is responsible for executing requested jobs.
 *
 */
public interface JobExecService {

	/**
	 * Executes the job represented by the token passed as input. This
	 * implementation will find the job from requested job class name and create
	 * a job instance. Invokes the job on supplied job-pool.
	 *
	 * @param token
	 *            the token
	 */
	@ServiceOp(path = "jes/execJob", method = RequestMethod.POST)
	public void executeJob(String token);
}
