/*
 * Marks a token as plain or scheduled, and JobToken starts as PLAIN.
 */
package org.nornevio.core.job.token;

public enum TokenType {

	SCHEDULE, PLAIN;
	
}
