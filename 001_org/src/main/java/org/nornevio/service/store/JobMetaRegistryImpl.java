/*
 * Keeps job metadata in a map keyed by each job's qualified name, with every access synchronized.
 * A later registration under the same name replaces the earlier one, and the full listing is
 * returned as a copy.
 */
package org.nornevio.service.store;

import java.util.HashMap;

import org.nornevio.core.job.JobMeta;

/**
 * The gateway's in-memory registry of job metadata, keyed by the job's name.
 */
public class JobMetaRegistryImpl implements JobMetaRegistry {

	private final HashMap<String, JobMeta> jobMetas = new HashMap<>();

	@Override
	public synchronized void registerJobMeta(String serviceName, JobMeta jobData) {
		jobMetas.put(jobData.getQualifiedName(), jobData);
	}

	@Override
	public synchronized JobMeta getJobMeta(String jobName) {
		return jobMetas.get(jobName);
	}

	@Override
	public synchronized HashMap<String, JobMeta> getAllJobMeta() {
		return new HashMap<>(jobMetas);
	}
}
