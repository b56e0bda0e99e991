package org.nornevio.configuration;

import java.io.File;

/**
 * Container settings of a service: the Dockerfile, or the directory holding it, to build from.
 */
public class ContainerConfig {

	private File dockerFileOrBaseDirectory;

	public File getDockerFileOrBaseDirectory() {
		return dockerFileOrBaseDirectory;
	}
}
