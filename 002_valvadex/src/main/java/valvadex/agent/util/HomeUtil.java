/*
 * Manages tracer jar files in the directory that holds the agent's own jar. It lists them, deletes
 * inactive ones, and installs a new one in chunks: save writes each chunk into a ".tmp" file, and
 * done checks that file's length and CRC before renaming it to the final name. Every name must be
 * a bare file name with the tracer prefix and ".jar" suffix. The jar currently loaded can be
 * neither deleted nor replaced.
 */
package valvadex.agent.util;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.TreeSet;

import valvadex.agent.boot.AgentBoot;
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;

public class HomeUtil {

	public static String[] getTraceJarFiles() {
		TreeSet<String> out = new TreeSet<String>();
		File homeDir = new File(home);
		File[] files = homeDir.listFiles();
		for (File file : files) {
			if (file.getName().startsWith("valvadex.agent.tracer-") && file.getName().endsWith(".jar")) {
				out.add(file.getName());
			}
		}
		return out.toArray(new String[out.size()]);
	}

	/**
	 * Both values are resolved once, at class load, from the jar that contains AgentBoot.
	 */
	private static String home = JarUtil.getJarLocation(AgentBoot.class);
	private static String currentName = JarUtil.getJarFileName(AgentBoot.class);

	public static boolean delete(String tracer) {
		if (isCurrentTracer(tracer)) {
			throw new RuntimeException("can not delete the activated tracer");
		}
		if (isTracer(tracer) == false) {
			return false;
		}
		return new File(home, tracer).delete();
	}

	// an unknown current jar name is treated as the current tracer
	private static boolean isCurrentTracer(String tracer) {
		return currentName == null || currentName.indexOf(tracer) >= 0;
	}

	public static void save(String file, long pos, byte[] data) {
		if (isTracer(file) == false) {
			return;
		}

		File f = new File(home, file + ".tmp");
		// Offset 0 starts a fresh upload and drops any earlier partial file. A later chunk is
		// written only if the file already reaches its offset, so no gap can form: with a
		// 4096-byte file, a chunk at 8192 is dropped.
		if (pos == 0) {
			if (f.exists()) {
				f.delete();
			}
		} else {
			if (f.length() < pos) {
				return;
			}
		}

		RandomAccessFile raf = null;
		// Write errors are swallowed here; a bad file is caught later by the size and CRC checks
		// in done.
		try {
			raf = new RandomAccessFile(f, "rw");
			raf.seek(pos);
			raf.write(data);
		} catch (Exception e) {
		} finally {
			FileUtil.close(raf);
		}
	}

	public static void done(String file, long size, int crc32) {
		if (isCurrentTracer(file)) {
			return;
		}
		if (isTracer(file) == false) {
			return;
		}
		File f = new File(home, file + ".tmp");
		if (f.length() != size) {
			return;
		}
		int fcrc = FileUtil.getCrc(f);
		// A computed CRC of 0 is rejected as well as a mismatch.
		if (fcrc == 0 || fcrc != crc32) {
			return;
		}

		f.renameTo(new File(home, file));
	}

	private static boolean isTracer(String file) {
		// The getName comparison rejects names with a directory part, e.g.
		// "valvadex.agent.tracer-/../x.jar" passes both string checks but has the name "x.jar".
		return file.startsWith("valvadex.agent.tracer-") && file.endsWith(".jar")
				&& new File(file).getName().equals(file);
	}
}
