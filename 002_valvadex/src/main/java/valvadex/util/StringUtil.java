package valvadex.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * String helpers that accept null.
 */
public class StringUtil {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/** The trimmed text; null stays null. */
	public static String trim(String s) {
		return s == null ? null : s.trim();
	}

	/** The trimmed text; null becomes "". */
	public static String trimToEmpty(String s) {
		return s == null ? "" : s.trim();
	}

	/** Same as trimToEmpty. */
	public static String trimEmpty(String s) {
		return trimToEmpty(s);
	}

	public static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	/** The trimmed non-empty tokens between any of the delimiter characters. */
	public static String[] tokenizer(String s, String delims) {
		if (s == null)
			return new String[0];
		List<String> out = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(s, delims);
		while (st.hasMoreTokens()) {
			String t = st.nextToken().trim();
			if (t.length() > 0)
				out.add(t);
		}
		return out.toArray(new String[0]);
	}

	/**
	 * The parts between occurrences of the whole delimiter, e.g. "docker://abc" split by "//"
	 * gives "docker:" and "abc". Empty parts inside stay; trailing empty parts are dropped.
	 */
	public static String[] split(String s, String delim) {
		if (s == null)
			return new String[0];
		List<String> out = new ArrayList<String>();
		int from = 0;
		int at;
		while (delim.length() > 0 && (at = s.indexOf(delim, from)) >= 0) {
			out.add(s.substring(from, at));
			from = at + delim.length();
		}
		out.add(s.substring(from));
		while (out.size() > 0 && out.get(out.size() - 1).length() == 0)
			out.remove(out.size() - 1);
		return out.toArray(new String[0]);
	}

	public static String[] split(String s, char delim) {
		return split(s, String.valueOf(delim));
	}

	/** The elements joined by the separator; a null element is written as "". */
	public static String join(String sep, String[] arr) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; arr != null && i < arr.length; i++) {
			if (i > 0)
				sb.append(sep);
			sb.append(nullToEmpty(arr[i]));
		}
		return sb.toString();
	}

	/** How many times the word occurs in s, without overlaps. */
	public static int getWordCount(String s, String word) {
		if (isEmpty(s) || isEmpty(word))
			return 0;
		int n = 0;
		for (int at = s.indexOf(word); at >= 0; at = s.indexOf(word, at + word.length()))
			n++;
		return n;
	}

	/** Every occurrence of from replaced by to; null stays null. */
	public static String replace(String s, String from, String to) {
		return s == null ? null : s.replace(from, to);
	}
}
