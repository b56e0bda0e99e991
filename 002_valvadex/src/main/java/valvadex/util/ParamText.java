package valvadex.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A text with named slots between two markers, e.g. "{host}-{pid}" with "{" and "}".
 */
public class ParamText {
	private final List<String> parts = new ArrayList<String>();
	private final List<String> keys = new ArrayList<String>();

	/** Splits the pattern into plain text and keys; an unclosed marker stays plain text. */
	public ParamText(String pattern, String open, String close) {
		int from = 0;
		while (true) {
			int s = pattern.indexOf(open, from);
			int e = s < 0 ? -1 : pattern.indexOf(close, s + open.length());
			if (e < 0) {
				parts.add(pattern.substring(from));
				return;
			}
			parts.add(pattern.substring(from, s));
			keys.add(pattern.substring(s + open.length(), e));
			from = e + close.length();
		}
	}

	public List<String> getKeyList() {
		return new ArrayList<String>(keys);
	}

	/** The pattern with each key replaced by its value from the map ("" when absent). */
	public String getText(Map<String, ?> values) {
		StringBuilder sb = new StringBuilder(parts.get(0));
		for (int i = 0; i < keys.size(); i++) {
			Object v = values.get(keys.get(i));
			sb.append(v == null ? "" : v).append(parts.get(i + 1));
		}
		return sb.toString();
	}
}
