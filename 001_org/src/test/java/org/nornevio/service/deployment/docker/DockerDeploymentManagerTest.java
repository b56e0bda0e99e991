/*
 * Runs DockerDeploymentManager against a DockerEngineStub. Each test starts a new stub and points
 * the DOCKER_HOST system property at its port. Afterwards the property is cleared and the stub
 * stopped. One test builds from a folder that holds a Dockerfile and expects one container id that
 * the stub reports as running. The other expects a DeploymentException for a folder with no
 * Dockerfile.
 */
package org.nornevio.service.deployment.docker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.nornevio.configuration.ContainerConfig;
import org.nornevio.core.deployment.ServiceConfiguration;
import org.nornevio.service.exception.DeploymentException;

import stubs.dockerengine.DockerEngineStub;

class DockerDeploymentManagerTest {

	@TempDir
	Path folder;

	private DockerEngineStub engine;

	@BeforeEach
	void startEngine() throws Exception {
		// The port passed in is 0, and the port actually used is read back through port().
		engine = new DockerEngineStub(0);
		System.setProperty("DOCKER_HOST", "tcp://127.0.0.1:" + engine.port());
	}

	@AfterEach
	void stopEngine() {
		// Cleared before the stub stops, so a later test never inherits this stub's address.
		System.clearProperty("DOCKER_HOST");
		engine.stop();
	}

	@Test
	void deploysAStartedContainerBuiltFromTheFolder() throws Exception {
		// COPY takes app.txt from the build context, so it is written in the same folder as the
		// Dockerfile.
		Files.writeString(folder.resolve("Dockerfile"), "FROM scratch\nCOPY app.txt /\n");
		Files.writeString(folder.resolve("app.txt"), "app");

		Set<String> containerIds = new DockerDeploymentManager().performDeployment(deploymentOf(folder.toFile()));

		assertEquals(1, containerIds.size());
		assertTrue(engine.isRunning(containerIds.iterator().next()));
	}

	@Test
	void refusesAFolderWithoutDockerFile() {
		assertThrows(DeploymentException.class, () -> new DockerDeploymentManager().performDeployment(deploymentOf(folder.toFile())));
	}

	private static ServiceConfiguration deploymentOf(File dockerFileOrBaseDirectory) {
		ServiceConfiguration configuration = new ServiceConfiguration();
		// The anonymous ContainerConfig overrides only getDockerFileOrBaseDirectory; every other
		// setting keeps ContainerConfig's own behaviour.
		configuration.setContainerConfig(new ContainerConfig() {
			@Override
			public File getDockerFileOrBaseDirectory() {
				return dockerFileOrBaseDirectory;
			}
		});
		return configuration;
	}
}
