/*
 * Abstract step that DeploymentBackupFacilitator finds on the classpath and runs with its output
 * directory.
 */
package org.nornevio.service.deployment;

import java.io.File;

public abstract class DeploymentPackager {
	
	public abstract void packageDep(File outputDir);

}
