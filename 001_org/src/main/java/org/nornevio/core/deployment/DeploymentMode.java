/*
 * Two deployment modes, clubbed or standalone, with no behaviour attached.
 */
package org.nornevio.core.deployment;

public enum DeploymentMode {
	
	CLUBBED,
	STANDALONE;

}
