package org.nornevio.service.deployment;

import com.google.inject.Inject;
import com.google.inject.Injector;

import java.io.File;
import java.util.Collection;

import org.nornevio.core.ClassPathAnalyser;
import org.nornevio.core.util.ZipUtils;

public class DeploymentBackupFacilitator {
	
	@Inject
	private Injector injector;

	/**
	 * Runs every DeploymentPackager subtype found on the classpath into outputDir, then zips the
	 * directory as a sibling "<outputDir>.zip" when createZip is true.
	 */
	public void backupDeployment(File outputDir, boolean createZip) {
		ClassPathAnalyser cpa = new ClassPathAnalyser();
		Collection<Class<? extends DeploymentPackager>> servicePackagers = cpa.subTypesOf(DeploymentPackager.class);
		outputDir.mkdirs();
		for(Class<? extends DeploymentPackager> servicePackager : servicePackagers) {
			// One packager's failure is only logged, so the remaining packagers still run and the
			// zip is still made.
			try {
				injector.getInstance(servicePackager).packageDep(outputDir);
			} catch (Exception e) {
				String canonicalName = servicePackager.getCanonicalName();
				System.err.println("Failed to backup dep from -> "+canonicalName+"::"+e);
			}
		}
		if (createZip) {
			new ZipUtils().zip(outputDir, new File(outputDir.getPath()+".zip"));
		}
		
	}

}
