/*
 * load turns a properties file into a MapValue and gives an empty map when the file can't be read.
 * reset rewrites the file line by line through write, which uses keyOf to find the key of each
 * entry line.
 */
package valvadex.lang.conf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import valvadex.lang.value.MapValue;

/**
 * Reads and edits a .properties file in place: other lines and comments stay as they are.
 */
public class ConfigMake {

	public static MapValue load(File file) {
		Properties p = new Properties();
		if (file.canRead()) {
			try (InputStream in = new FileInputStream(file)) {
				p.load(in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		MapValue m = new MapValue();
		for (String key : p.stringPropertyNames()) {
			m.put(key, p.getProperty(key));
		}
		return m;
	}

	/**
	 * Sets each key to its value (replacing the key's line, or appending one) and drops the lines
	 * of the removed keys.
	 */
	public static void reset(File file, List<String> keys, List<String> values, List<String> removes) {
		try {
			write(file, keys, values, removes);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void write(File file, List<String> keys, List<String> values, List<String> removes) throws IOException {
		// ISO-8859-1 is the encoding java.util.Properties uses for streams, so load and this
		// rewrite see the same characters.
		List<String> lines = file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1) : new ArrayList<String>();
		List<String> out = new ArrayList<String>();
		// done[i] records that keys[i] already has its line. When a key appears twice in the file,
		// only the first line is kept, now replaced, and the later copies are dropped.
		boolean[] done = new boolean[keys.size()];
		for (String line : lines) {
			String key = keyOf(line);
			int i = key == null ? -1 : keys.indexOf(key);
			if (key != null && removes.contains(key)) {
				continue;
			} else if (i >= 0) {
				if (!done[i]) {
					out.add(key + "=" + values.get(i));
				}
				done[i] = true;
			} else {
				out.add(line);
			}
		}
		// Keys never met in the file are appended at its end, in list order.
		for (int i = 0; i < keys.size(); i++) {
			if (!done[i]) {
				out.add(keys.get(i) + "=" + values.get(i));
			}
		}
		Files.write(file.toPath(), out, StandardCharsets.ISO_8859_1);
	}

	private static String keyOf(String line) {
		String t = line.trim();
		if (t.isEmpty() || t.startsWith("#") || t.startsWith("!")) {
			return null;
		}
		int end = 0;
		// The key ends at the first '=', ':', space or tab, so "  port : 80" yields "port".
		while (end < t.length() && "=: \t".indexOf(t.charAt(end)) < 0) {
			end++;
		}
		return t.substring(0, end);
	}
}
