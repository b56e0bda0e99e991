/*
 * Writes files and folder trees into one zip archive, recursing into folders and wrapping any
 * failure to open or finish the archive in CoreException.
 */
package org.nornevio.core.util;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.nornevio.core.exception.CoreException;

public class ZipUtils {

    public void zip(File sourceFolder, File outputFile) {
	zip(new File[] { sourceFolder }, outputFile);
    }

    public void zip(File[] files, File outputFile) {

	try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outputFile));) {
	    addEntries(files, out);
	} catch (Exception ex) {
	    throw new CoreException(ex);
	}
    }

    private void addEntries(File[] files, ZipOutputStream out) {
	for (File file : files) {
	    try {
		if (file.isDirectory()) {
		    addEntries(file.listFiles(), out);
		} else {
		    // The entry name is the file's path as given, so zipping folder data stores data/a.txt
		    // under that name rather than a.txt.
		    ZipEntry entry = new ZipEntry(file.getPath());
		    out.putNextEntry(entry);
		    Files.copy(file.toPath(), out);
		    out.closeEntry();
		}
	    } catch (Exception ex) {
		// Failures on single entries are ignored.
	    }
	}
    }
}
