/*
 * Holds this process's settings as a single daemon thread that reloads a properties file whenever
 * its modification time changes. getInstance creates the object, loads the file once before
 * returning, then starts the thread, which polls every five seconds. reload reads the file,
 * replaces system-property references through ConfigValueUtil, copies selected keys into the
 * public fields in apply, and then runs ConfObserver. The typed getters read the current table and
 * fall back to caller defaults. loadText and saveText read or overwrite the raw file, and
 * getKeyValueInfo reports each setting's current value beside its default.
 */
package valvadex.confbase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Properties;

import valvadex.lang.conf.ConfObserver;
import valvadex.lang.conf.ConfigValueUtil;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntSet;
import valvadex.util.LinkedSet;
import valvadex.util.StrMatch;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

public class Configure extends Thread {
	public static long PCODE;
	/**
	 * True only when the system property "native" equals "true", ignoring case; any other value,
	 * or none, gives false.
	 */
	public static boolean DIRECT_MEMORY_USED = "true".equalsIgnoreCase(System.getProperty("native", "false"));
	private static Configure instance = null;

	/**
	 * Keys left out of getKeyValueInfo; "property" is listed so the raw Properties table is not
	 * reported as a setting.
	 */
	private static HashSet<String> ignoreSet = new HashSet<String>();
	static {
		ignoreSet.add("property");
	}

	/**
	 * reload runs before start, so the caller receives fields already filled from the file rather
	 * than initializer values.
	 */
	public static final synchronized Configure getInstance() {
		if (instance == null) {
			instance = new Configure();
			instance.reload();
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	public boolean shutdown = false;
	public boolean enabled = true;

	public boolean log_rotation_enabled = true;
	public int log_keep_days = 7;
	public String log_root = System.getProperty("valvadex.home", ".") + "/logs";
	public String log_name = "config";
	public String log_id = "valvadex";

	public int queue_common_size = 100000;

	public int data_recv_buffer = 1048576 * 10;
	public int net_so_timeout = 1000 * 30;

	public int net_so_backlog = 3000;
	public int queue_noway_size = 10000;
	public boolean net_so_reuseaddr = true;

	public File config_root = new File(System.getProperty("valvadex.home", ".") + "/confbase");

	public int listen_port = 6800;
	public boolean printDebug = false;

	/**
	 * Package-private; getKeyValueInfo builds one that is never reloaded, so its fields keep their
	 * declaration initializers as defaults.
	 */
	Configure() {
	}

	public Properties property = new Properties();
	File propFile = null;
	String home = ".";

	/**
	 * Errors thrown by reload are discarded so that one bad load does not end the polling loop.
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

	public synchronized boolean reload() {
		File f = getPropertyFile();

		// A missing file reports 0, which differs from the initial -1, so the first call still
		// applies defaults; later calls return false until the file appears or changes.
		if (f.lastModified() == last_load_time)
			return false;
		last_load_time = f.lastModified();

		// Loading into a fresh table and assigning it in one step means getters see either the old
		// or the new settings, never a mix.
		Properties temp = new Properties();
		// An unreadable file leaves the table empty, so apply resets every field to its default.
		if (f.canRead()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(f);
				temp.load(in);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				FileUtil.close(in);
				in = null;
			}
		}
		property = ConfigValueUtil.replaceSysProp(temp);
		apply();
		ConfObserver.run();
		return true;
	}

	public File getPropertyFile() {
		// The path is recomputed while home is still ".", so a valvadex.home set after the first
		// call is picked up; once home differs from ".", the cached file is reused.
		if (propFile == null || ".".equals(home)) {
			home = System.getProperty("valvadex.home", ".");
			String s = System.getProperty("valvadex.config", "valvadex.confbase.conf");
			propFile = new File(home, s.trim());
		}
		return propFile;
	}

	private void apply() {
		// once shut down, the configuration is no longer reapplied
		if (shutdown) {
			return;
		}
		// shutdown is read first because enabled depends on it: with shutdown=true, enabled is
		// false whatever the file says.
		this.shutdown = getBoolean("shutdown", false);
		// "enabled" falls back to "valvadex.enabled", then to true.
		this.enabled = shutdown == false && getBoolean("enabled", getBoolean("valvadex.enabled", true));
		this.log_ignore_set = getStringSet("log_ignore_set", null, ",");

		this.listen_port = getInt("listen_port", 6800);
		this.log_rotation_enabled = getBoolean("log_rotation_enabled", true);
		this.log_keep_days = getInt("log_keep_days", 7);
		this.log_root = getValue("log_root", System.getProperty("valvadex.home", ".") + "/logs");
		this.log_name = getValue("log_name", "confbase");
		this.log_id = getValue("log_id", "valvadex");

		// Set only after the fields above are assigned, which is what releases waitForInit.
		this.CONFIG_INITED = true;
		
		this.config_root = new File(System.getProperty("valvadex.home", ".") + "/confbase");

		this.printDebug = getBoolean("debug", false);

	}

	/**
	 * Splits the value on deli, trims each token and drops blank ones, so "a, ,b" gives {a, b}; a
	 * failure part way returns the tokens gathered so far.
	 */
	public StringLinkedSet getStringSet(String key, String defaultValue, String deli) {
		StringLinkedSet set = new StringLinkedSet();
		try {
			String[] vv = StringUtil.tokenizer(getValue(key, defaultValue), deli);
			if (vv != null) {
				for (String x : vv) {
					x = StringUtil.trimToEmpty(x);
					if (x.length() > 0) {
						set.put(x);
					}
				}
			}
		} catch (Throwable t) {
		}
		return set;
	}

	/**
	 * The default is trimmed too, since it passes through the same trim call.
	 */
	public String getValue(String key, String def) {
		return StringUtil.trim(property.getProperty(key, def));
	}

	/**
	 * A missing key or a non-numeric value such as "abc" returns def.
	 */
	public int getInt(String key, int def) {
		try {
			String v = getValue(key);
			if (v == null)
				return def;
			return Integer.parseInt(v);
		} catch (Exception e) {
			return def;
		}

	}

	/**
	 * Boolean.parseBoolean gives true only for "true" in any case, so a present value like "yes"
	 * yields false rather than def.
	 */
	public boolean getBoolean(String key, boolean def) {
		try {
			String v = getValue(key);
			if (v == null)
				return def;
			return Boolean.parseBoolean(v);
		} catch (Exception e) {
			return def;
		}
	}

	public String getValue(String key) {
		return StringUtil.trim(property.getProperty(key));
	}

	private void replace(String[] arr, char from, char to) {
		for (int i = 0; i < arr.length; i++)
			arr[i] = arr[i].replace(from, to);
	}

	private boolean CONFIG_INITED;
	private boolean running = true;

	/**
	 * Spins in 5 ms steps until apply has run once; interrupts are ignored and the wait continues.
	 */
	public void waitForInit() {
		while (CONFIG_INITED == false) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
		}
	}

	private StringLinkedSet log_ignore_set = new StringLinkedSet();

	/**
	 * Exact match against the trimmed tokens of log_ignore_set from the last apply.
	 */
	public boolean isIgnoreLog(String id) {
		return log_ignore_set.contains(id);
	}

	private long last_load_time = -1;

	/**
	 * A blank or missing value returns an empty array; each non-blank trimmed token becomes one
	 * StrMatch pattern.
	 */
	public StrMatch[] getStrMatchArray(String key, String defaultValue, String deli) {
		String v = getValue(key, defaultValue);
		if (v == null || v.length() == 0)
			return new StrMatch[0];
		LinkedSet<StrMatch> set = new LinkedSet<StrMatch>();
		try {
			String[] vv = StringUtil.tokenizer(v, deli);
			if (vv != null) {
				for (String x : vv) {
					x = StringUtil.trimToEmpty(x);
					if (x.length() > 0) {
						set.put(new StrMatch(x));
					}
				}
			}
		} catch (Throwable t) {
		}
		return set.getArray(new StrMatch[set.size()]);
	}

	private IntSet toHashSet(String key, String def) {
		IntSet set = new IntSet();
		String[] vv = StringUtil.tokenizer(getValue(key, def), ",");
		if (vv != null) {
			for (String x : vv) {
				try {
					x = StringUtil.trimToEmpty(x);
					if (x.length() > 0) {
						int xx = HashUtil.hash(x);
						set.put(xx);
					}
				} catch (Exception e) {
				}
			}
		}
		return set;
	}

	/**
	 * Uses only the first character of the trimmed value, so "yes" gives 'y'; blank or missing
	 * returns def.
	 */
	public char getChar(String key, char def) {
		String s = StringUtil.trim(property.getProperty(key));
		if (s == null || s.length() == 0)
			return def;
		return s.charAt(0);
	}

	/**
	 * Both parsed and default values are raised to min: with min 5, "2" gives 5, and an unparsable
	 * value gives max(def, 5).
	 */
	public int getInt(String key, int def, int min) {
		try {
			String v = getValue(key);
			if (v != null)
				return Math.max(Integer.parseInt(v), min);
		} catch (Exception e) {

		}
		return Math.max(def, min);
	}

	/**
	 * Tokens that are not integers are skipped one by one, so "1,x,3" gives {1, 3}.
	 */
	public IntSet getIntSet(String key, String defaultValue, String deli) {
		IntSet set = new IntSet();
		String[] vv = StringUtil.tokenizer(getValue(key, defaultValue), deli);
		if (vv != null) {
			for (String x : vv) {
				try {
					int xx = Integer.parseInt(StringUtil.trimToEmpty(x));
					set.put(xx);
				} catch (Exception e) {
				}
			}
		}
		return set;
	}

	/**
	 * Each trimmed token is stored as its HashUtil hash; tokens hashing to 0 are left out.
	 */
	public IntSet getStringHashSet(String key, String defaultValue, String deli) {
		IntSet set = new IntSet();
		String[] vv = StringUtil.tokenizer(getValue(key, defaultValue), deli);
		if (vv != null) {
			for (String x : vv) {
				try {
					int xx = HashUtil.hash(StringUtil.trimToEmpty(x));
					if (xx != 0)
						set.put(xx);
				} catch (Exception e) {
				}
			}
		}
		return set;
	}

	private IntSet getStringHashCodeSet(String key, String defaultValue, String deli) {
		IntSet set = new IntSet();
		try {
			String[] vv = StringUtil.tokenizer(getValue(key, defaultValue), deli);
			int len = vv == null ? 0 : vv.length;
			for (int i = 0; i < len; i++) {
				set.put(vv[i].hashCode());
			}
		} catch (Exception e) {
		}
		return set;
	}

	public long getLong(String key, long def) {
		try {
			String v = getValue(key);
			if (v == null)
				return def;
			return Long.parseLong(v);
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Returns the whole file decoded with the platform charset, or null if it cannot be opened or
	 * read.
	 */
	public String loadText() {
		File f = getPropertyFile();
		InputStream fin = null;
		try {
			fin = new FileInputStream(f);
			byte[] buff = FileUtil.readAll(fin);
			return new String(buff);
		} catch (Exception e) {
			return null;
		} finally {
			FileUtil.close(fin);
			fin = null;
		}

	}

	/**
	 * Overwrites the file in full with the platform charset; the polling thread applies it when
	 * the modification time changes. A null text returns false.
	 */
	public boolean saveText(String text) {
		File f = getPropertyFile();
		OutputStream out = null;
		try {
			out = new FileOutputStream(f);
			out.write(text.getBytes());
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			FileUtil.close(out);
			out = null;
		}

	}

	/**
	 * Builds three parallel lists in which index i of "key", "value" and "default" describes the
	 * same setting, ordered by the default map's keys.
	 */
	public MapValue getKeyValueInfo() {
		StringKeyLinkedMap<Object> defMap = ConfigValueUtil.getConfigDefault(new Configure());
		StringKeyLinkedMap<Object> curMap = ConfigValueUtil.getConfigDefault(this);

		MapValue m = new MapValue();
		ListValue nameList = m.newList("key");
		ListValue valueList = m.newList("value");
		ListValue defList = m.newList("default");
		StringEnumer enu = defMap.keys();
		while (enu.hasMoreElements()) {
			String key = enu.nextString();
			if (ignoreSet.contains(key)) {
				continue;
			}
			nameList.add(key);
			valueList.add(ConfigValueUtil.toValue(curMap.get(key)));
			defList.add(ConfigValueUtil.toValue(defMap.get(key)));
		}
		return m;
	}

	
}
