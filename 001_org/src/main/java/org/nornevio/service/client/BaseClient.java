/*
 * Common Client base that holds an operating-system name, set through setOs and read through
 * getOs.
 */
package org.nornevio.service.client;

public abstract class BaseClient implements Client {

	protected String osName;

	public String getOs() {
		return osName;
	}

	public void setOs(String os) {
		this.osName = os;
	}
}
