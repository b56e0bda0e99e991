/*
 * Declares job metadata operations for the ServiceStore binding; each ServiceOp gives the HTTP
 * method and the path segment placed after the service name, and registerJobMeta, being POST,
 * sends its arguments as a JSON body.
 */
package org.nornevio.service.store;

import java.util.HashMap;

import org.nornevio.core.job.JobMeta;
import org.nornevio.core.service.RequestMethod;
import org.nornevio.core.service.annotation.ServiceOp;
import org.nornevio.slim.base.core.ServiceStore;

@ServiceStore
public interface JobMetaRegistry {
	
	@ServiceOp(method = RequestMethod.POST, path = "registerJobMeta")
	public void registerJobMeta(String serviceName, JobMeta jobData);
	
	@ServiceOp(method = RequestMethod.GET, path = "getJobMeta")
	public JobMeta getJobMeta(String jobName);
	
	@ServiceOp(method = RequestMethod.GET, path = "getAllJobMeta")
	public HashMap<String, JobMeta> getAllJobMeta();

}
