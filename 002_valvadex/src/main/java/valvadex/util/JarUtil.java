package valvadex.util;

import java.io.File;

/**
 * Where a class was loaded from: its jar (or class folder), that file's name and its folder.
 */
public class JarUtil {

	/** The jar or class folder holding the class, or null when unknown. */
	public static String getThisJarName(Class<?> c) {
		try {
			return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath();
		} catch (Throwable t) {
			return null;
		}
	}

	public static String getJarFileName(Class<?> c) {
		String path = getThisJarName(c);
		return path == null ? null : new File(path).getName();
	}

	public static String getJarLocation(Class<?> c) {
		String path = getThisJarName(c);
		return path == null ? null : new File(path).getParent();
	}
}
