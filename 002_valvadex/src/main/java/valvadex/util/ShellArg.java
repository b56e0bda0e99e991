package valvadex.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Command-line options: "-key value" pairs; a key that starts with "-" and has no value after it
 * is a flag.
 */
public class ShellArg {
	private final Map<String, String> args = new HashMap<String, String>();

	public ShellArg(String[] argv) {
		for (int i = 0; i < argv.length; i++) {
			if (!argv[i].startsWith("-"))
				continue;
			if (i + 1 < argv.length && !argv[i + 1].startsWith("-")) {
				args.put(argv[i], argv[i + 1]);
				i++;
			} else {
				args.put(argv[i], "");
			}
		}
	}

	public boolean hasKey(String key) {
		return args.containsKey(key);
	}

	public String get(String key, String def) {
		String v = args.get(key);
		return StringUtil.isEmpty(v) ? def : v;
	}

	/** The option as int; def when absent or not a number. */
	public int getInt(String key, int def) {
		try {
			return Integer.parseInt(get(key, Integer.toString(def)).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
