/*
 * A ServiceEvent that stores a job's result and token under private keys in its event data. The
 * two readers cast to whatever type the caller assigns. Because T is erased, a wrong type fails
 * with ClassCastException at the caller's assignment, not inside this class.
 */
package org.nornevio.service.event;

import org.nornevio.cache.event.ServiceEvent;
import org.nornevio.core.job.token.JobToken;

public class JobEvent extends ServiceEvent {

	public static final String STARTED = "STARTED";
	public static final String COMPLETED = "COMPLETED";
	
	/**
	 * These keys tie withJobResult to jobResult and withToken to jobToken.
	 */
	private static final String JOB_RESULT = "JOB_RESULT";
	private static final String JOB_TOKEN = "JOB_TOKEN";
	
	public void withJobResult(Object result) {
		addEventData(JOB_RESULT, result);
	}
	
	@SuppressWarnings("unchecked")
	public <T> T jobResult() {
		return (T) getValue(JOB_RESULT);
	}
	
	public void withToken(JobToken jobToken) {
		addEventData(JOB_TOKEN, jobToken);
	}
	
	public String getJobEventStatus() {
		return getEventStatus();
	}

	@SuppressWarnings("unchecked")
	public <T> T jobToken() {
		return (T) getValue(JOB_TOKEN);
	}
}
