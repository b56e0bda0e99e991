/*
 * Selects job or service execution, and ServiceConfig defaults to SERVICE.
 */
package org.nornevio.core.service;

public enum ExecutionMode {
	
	JOB, 
	SERVICE;

}
