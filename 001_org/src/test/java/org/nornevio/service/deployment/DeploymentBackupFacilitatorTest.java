/*
 * Checks DeploymentBackupFacilitator.backupDeployment, taken from a Guice injector with no
 * modules. Each test uses its own output folder under the JUnit temp directory. With the zip flag
 * true, note.txt written by NotePackager must be readable from output.zip with the text "packed".
 * With the flag false, the file must sit in the folder and no zip may exist.
 */
package org.nornevio.service.deployment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeploymentBackupFacilitatorTest {

	@TempDir
	Path folder;

	/**
	 * A public static class with an implicit no-arg constructor. It writes "packed" into note.txt
	 * inside the folder it is given. The IOException is rethrown unchecked because packageDep
	 * declares no checked exceptions.
	 */
	public static class NotePackager extends DeploymentPackager {
		@Override
		public void packageDep(File outputDir) {
			try {
				Files.writeString(outputDir.toPath().resolve("note.txt"), "packed");
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	@Test
	void zipsWhatThePackagersWrote() throws Exception {
		File output = folder.resolve("backup").toFile();

		Guice.createInjector().getInstance(DeploymentBackupFacilitator.class).backupDeployment(output, true);

		try (ZipFile zip = new ZipFile(output.getPath() + ".zip")) {
			// The entry is looked up by output's path joined with note.txt, not by the bare file
			// name.
			String note = new String(zip.getInputStream(zip.getEntry(new File(output, "note.txt").getPath())).readAllBytes(), StandardCharsets.UTF_8);
			assertEquals("packed", note);
		}
	}

	@Test
	void makesNoZipUnlessAsked() {
		File output = folder.resolve("backup").toFile();

		Guice.createInjector().getInstance(DeploymentBackupFacilitator.class).backupDeployment(output, false);

		assertTrue(new File(output, "note.txt").isFile());
		// The archive would sit beside the folder, named as the folder path plus ".zip".
		assertFalse(new File(output.getPath() + ".zip").exists());
	}
}
