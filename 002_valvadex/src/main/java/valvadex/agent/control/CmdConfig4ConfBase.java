/*
 * Reads and merges the confbase configuration text as Java properties. update overlays the given
 * map on the stored text and writes back every property, one key=value per line. readConfig parses
 * the stored text into a MapValue.
 */
package valvadex.agent.control;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Properties;

import valvadex.confbase.Configure;
import valvadex.lang.value.MapValue;
import valvadex.util.SortUtil;
import valvadex.util.StringEnumer;

public class CmdConfig4ConfBase {

	public static void update(MapValue m) {
		String text = Configure.getInstance().loadText();
		Properties p = new Properties();
		try {
			if (text != null) {
				p.load(new ByteArrayInputStream(text.getBytes()));
			}
		} catch (Exception e) {
			// If the stored text cannot be parsed, update returns before saveText, so the stored
			// text is left as it was.
			return;
		}

		StringEnumer en = m.keys();
		while (en.hasMoreElements()) {
			String key = en.nextString();
			String value = m.getText(key);
			p.put(key, value);
		}
		StringBuilder sb = new StringBuilder();
		// Sorting gives a stable file order: keys b and a are written as a=... and then b=....
		String[] keys = SortUtil.sort_string(p.keys(), p.size());
		for (int i = 0; i < keys.length; i++) {
			sb.append(keys[i]).append("=").append(p.getProperty(keys[i])).append("\n");
		}
		Configure.getInstance().saveText(sb.toString());
	}

	public static MapValue readConfig() {
		String text = Configure.getInstance().loadText();
		Properties p = new Properties();
		try {
			if (text != null) {
				p.load(new ByteArrayInputStream(text.getBytes()));
			}
		} catch (Exception e) {
		}
		// A parse error is ignored, so the map holds whatever keys loaded before it, or none when
		// the text is null.
		MapValue m = new MapValue();
		Enumeration<String> en = (Enumeration<String>) p.propertyNames();
		while (en.hasMoreElements()) {
			String key = en.nextElement();
			String value = p.getProperty(key);
			m.put(key, value);
		}
		return m;
	}

}
