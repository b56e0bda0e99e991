package valvadex.agent.boot;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

class AgentBootTest {

	/** Kept: the waiting boot thread writes its log into it until the JVM ends. */
	@TempDir(cleanup = CleanupMode.NEVER)
	Path home;

	@Test
	void theAgentLoadsItsConfigurationAndWaitsForALicence() throws Exception {
		// A licence text gets no project code from License: the agent still waits.
		Files.writeString(home.resolve("valvadex.master.conf"), "license=any-licence-text\nvalvadex.server.port=1\n");
		System.setProperty("valvadex.home", home.toString());
		Thread boot = new Thread(AgentBoot::boot);
		boot.setDaemon(true);
		boot.start();

		Path logs = home.resolve("logs");
		String log = "";
		for (int i = 0; i < 100 && !log.contains("waiting for the collection server"); i++) {
			Thread.sleep(100);
			if (Files.isDirectory(logs)) {
				try (var files = Files.list(logs)) {
					for (Path f : (Iterable<Path>) files::iterator) {
						log = Files.readString(f);
					}
				}
			}
		}
		assertTrue(log.contains("start agent") && log.contains("no licence (key license): waiting for the collection server"), log);
		assertTrue(boot.isAlive());
	}
}
