/*
 * Keeps an in-memory table of the key=value .conf files found directly under the configured root
 * directory, refreshed by a daemon thread every five seconds. Each reload builds a fresh table and
 * swaps it in whole, reusing the previous entry for any file whose modification time is unchanged,
 * so readers of confTable see either the old table or the new one and never a half-built one.
 * Separate text helpers read, write and parse single files on disk by id. They go through
 * confFile, which rejects ids that resolve outside the root.
 */
package valvadex.confbase.core;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Properties;

import valvadex.confbase.Configure;
import valvadex.io.DataOutputX;
import valvadex.lang.H2;
import valvadex.lang.value.MapValue;
import valvadex.util.FileUtil;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

public class ConfigManager extends Thread {

	private static ConfigManager instance = null;

	/**
	 * The table is loaded once before the thread starts, so the first caller already sees the
	 * current files.
	 */
	public static final synchronized ConfigManager getInstance() {
		if (instance == null) {
			instance = new ConfigManager();
			instance.reload();
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	private boolean running = true;

	/**
	 * Any error during a periodic reload is swallowed so the thread keeps running, and the
	 * previous table stays in place.
	 */
	public void run() {
		while (running) {
			ThreadUtil.sleep(5000);
			try {
				reload();
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Replaced as a whole by reload rather than edited in place, so a lookup never sees a partly
	 * updated table.
	 */
	StringKeyLinkedMap<ConfModel> confTable = new StringKeyLinkedMap<ConfModel>();
	/**
	 * Highest modification time seen across all reloads; it only grows, so deleting or replacing a
	 * file with an older one does not lower it.
	 */
	private long lastUpdated;

	public ConfModel getConfModel(String id) {
		return confTable.get(id);
	}

	private void reload() {
		StringKeyLinkedMap<ConfModel> tmp = new StringKeyLinkedMap<ConfModel>();
		File root = Configure.getInstance().config_root;
		File[] children = root.isDirectory() ? root.listFiles() : new File[0];
		for (File child : children) {
			if (child.isFile() == false)
				continue;
			if (child.getName().endsWith(".conf") == false)
				continue;

			// Strips the extension from the file name, e.g. "app.conf" becomes id "app".
			String id = child.getName().substring(0, child.getName().length() - ".conf".length());
			long filetime = child.lastModified();
			if (filetime > lastUpdated)
				lastUpdated = filetime;
			ConfModel cm = confTable.get(id);
			// An unchanged modification time means the file is not read or parsed again.
			if (cm != null && cm.filetime == filetime) {
				tmp.put(id, cm);
			} else {
				byte[] b = FileUtil.readAll(child);
				MapValue m = toMap(b);
				// A file with no non-empty values gets no entry in the new table, so its id stops
				// resolving in getConfModel.
				if (m.isEmpty()) {
					tmp.remove(id);
				} else {
					cm = new ConfModel();
					cm.id = id;
					cm.filetime = filetime;
					cm.file = child;
					cm.conf = m;
					cm.confBytes = DataOutputX.toBytes(m);
					tmp.put(id, cm);
				}
			}
		}
		// Files that were removed from disk are dropped here, because only ids seen in this pass
		// were copied into tmp.
		this.confTable = tmp;
	}

	/**
	 * Parses the bytes as a properties file and keeps only values that are non-empty after
	 * trimming, so "key=   " is left out of the map. A read error is printed and whatever was
	 * parsed so far is returned.
	 */
	private MapValue toMap(byte[] b) {
		Properties p = new Properties();
		try {
			p.load(new InputStreamReader(new ByteArrayInputStream(b)));
		} catch (IOException e) {
			e.printStackTrace();
		}
		MapValue m = new MapValue();
		for (Enumeration<String> en = (Enumeration<String>) p.propertyNames(); en.hasMoreElements();) {
			String key = en.nextElement();
			String value = StringUtil.trimEmpty(p.getProperty(key));
			if (StringUtil.isEmpty(value)) {
				continue;
			}
			m.put(key, value);
		}
		return m;
	}
	/**
	 * Resolves an id to root/id.conf and accepts it only if its canonical path stays under the
	 * canonical root; an id such as "../x" throws IllegalArgumentException.
	 */
	private static File confFile(String id) {
		File root = Configure.getInstance().config_root;
		File file = new File(root, id + ".conf");
		try {
			String base = root.getCanonicalPath();
			// The trailing separator keeps a sibling directory such as "/etc/confx" from passing a
			// prefix test against "/etc/conf".
			if (!base.endsWith(File.separator))
				base += File.separator;
			if (file.getCanonicalPath().startsWith(base))
				return file;
		} catch (IOException e) {
		}
		throw new IllegalArgumentException("invalid config id: " + id);
	}

	/**
	 * Reads the file straight from disk, not from the cached table, decoding with the platform
	 * default charset; returns null when the id is rejected or the file cannot be read.
	 */
	public String loadText(String id) {
		InputStream fin = null;
		try {
			File file = confFile(id);
			fin = new FileInputStream(file);
			byte[] buff = FileUtil.readAll(fin);
			return new String(buff);
		} catch (Exception e) {
			return null;
		} finally {
			FileUtil.close(fin);
		}
	}

	/**
	 * Overwrites the whole file; the change reaches the cached table only on the next reload, when
	 * the file's modification time differs.
	 */
	public boolean saveText(String id, String text) {
		OutputStream out = null;
		try {
			File file = confFile(id);
			out = new FileOutputStream(file);
			out.write(text.getBytes());
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			FileUtil.close(out);
		}
	}

	/**
	 * Unlike toMap, values are neither trimmed nor filtered, so empty values are kept; a missing
	 * or unreadable file gives an empty map.
	 */
	public MapValue readConfig(String id) {
		String text = loadText(id);
		Properties p = new Properties();
		try {
			if (text != null)
				p.load(new StringReader(text));
		} catch (Exception e) {
		}
		MapValue m = new MapValue();
		for (Enumeration<String> en = (Enumeration<String>) p.propertyNames(); en.hasMoreElements();) {
			String key = en.nextElement();
			String value = p.getProperty(key);
			m.put(key, value);
		}
		return m;
	}

	public static File getPropertyFile(String id) {
		return confFile(id);
	}

	/**
	 * Walks the ids in the current table but passes text freshly read from disk, which is null if
	 * the file has since vanished.
	 */
	public void iterateConfig(H2<String, String> h2) throws Exception {
		Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<ConfModel>> entries = confTable.entries();
		while (entries.hasMoreElements()) {
			StringKeyLinkedMap.StringKeyLinkedEntry<ConfModel> en = entries.nextElement();
			h2.process(en.getValue().id, loadText(en.getValue().id));
		}
	}
	public long getLastUpdated() {
		return this.lastUpdated;
	}

}
