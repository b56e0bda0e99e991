/*
 * Builds a Docker image from a service's configured directory and runs one container from it. The
 * DockerClient is built from DockerClientBuilder defaults in the constructor, and setDockerClient
 * can replace it. performDeployment builds the image, waits for its id, and creates a container
 * named after that id on host networking. It then starts the container and returns its id in a
 * set. Any failure along the way surfaces as a DeploymentException that names the service URL.
 */
package org.nornevio.service.deployment.docker;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.command.BuildImageCmd;
import com.github.dockerjava.api.command.BuildImageResultCallback;
import com.github.dockerjava.api.command.CreateContainerCmd;
import com.github.dockerjava.api.model.HostConfig;
import com.github.dockerjava.core.DockerClientBuilder;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.nornevio.configuration.ContainerConfig;
import org.nornevio.core.deployment.ServiceConfiguration;
import org.nornevio.service.exception.DeploymentException;

public class DockerDeploymentManager {

	private DockerClient dockerClient;


	/**
	 * The client is created eagerly, so constructing the manager already contacts
	 * DockerClientBuilder's default configuration.
	 */
	public DockerDeploymentManager() {
		initialize();
	}

	private void initialize() {
		setDockerClient(DockerClientBuilder.getInstance().build());
	}

	public void setDockerClient(DockerClient dockerClient) {
		this.dockerClient = dockerClient;
	}

	public Set<String> performDeployment(ServiceConfiguration config) {
		Set<String> containerIds = new HashSet<>();
		ContainerConfig container = config.getContainerConfig();
		String baseDir = container.getDockerFileOrBaseDirectory().getAbsolutePath();
		// Both commands sit in try-with-resources so each is closed once its block ends, whether
		// it succeeds or throws.
		try(BuildImageCmd cmd = getDockerClient().buildImageCmd(new File(baseDir))) {
			// awaitImageId blocks until the build callback reports the finished image id.
			String imageId = cmd.exec(createBuildImageCallback()).awaitImageId();
			try (CreateContainerCmd createContainerCmd = getDockerClient().createContainerCmd(imageId)) {
				String containerId = createContainerCmd.withName(imageId)
						.withHostConfig(HostConfig.newHostConfig().withNetworkMode("host"))
						.exec().getId();
				getDockerClient().startContainerCmd(containerId).exec();
				containerIds.add(containerId);
			} catch (Exception e) {
				// The inner failure is rethrown to the outer catch, so every failure ends in the
				// same DeploymentException.
				throw e;
			}
		} catch (Exception e) {
			throw new DeploymentException("Unable  to perform docker deployment for ->" + config.getServiceUrl());
		}
		return containerIds;
	}

	/**
	 * Each call returns a fresh callback, so every build waits on its own result state.
	 */
	public BuildImageResultCallback createBuildImageCallback() {
		return new BuildImageResultCallback();
	}

	public DockerClient getDockerClient() {
		return dockerClient;
	}

}
