/*
 * Holds a job's qualified name, a numeric affinity and the address of the service that executes
 * it, as plain properties.
 */
package org.nornevio.core.job;

public class JobMeta {

	private String qualifiedName;

	/**
	 * Starts at zero, so getAffinity returns 0.0 rather than null until it is set.
	 */
	private Double affinity = 0d;

	private String jobExecServiceAddress;	

	public Double getAffinity() {
		return affinity;
	}

	public void setAffinity(Double affinity) {
		this.affinity = affinity;
	}

	public String getQualifiedName() {
		return qualifiedName;
	}

	public void setQualifiedName(String qualifiedName) {
		this.qualifiedName = qualifiedName;
	}

	public String getJobExecServiceAddress() {
		return jobExecServiceAddress;
	}

	public void setJobExecServiceAddress(String jobExecServiceAddress) {
		this.jobExecServiceAddress = jobExecServiceAddress;
	}

}
