/*
 * Helpers for configuration values: resolving ${name} references in properties, reading an
 * object's public instance fields as defaults, and turning a Java value into a Value.
 */
package valvadex.lang.conf;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valvadex.lang.value.BooleanValue;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.DoubleValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.TextValue;
import valvadex.lang.value.Value;
import valvadex.util.StringKeyLinkedMap;

public class ConfigValueUtil {
	private static final Pattern SYS_PROP = Pattern.compile("\\$\\{([^}]+)\\}");

	/**
	 * Replaces each ${name} in the values by the system property, else the environment variable,
	 * of that name; an unknown name stays as written.
	 */
	public static Properties replaceSysProp(Properties p) {
		// Results go into a new Properties object, and p stays as it was.
		Properties out = new Properties();
		for (String key : p.stringPropertyNames()) {
			Matcher m = SYS_PROP.matcher(p.getProperty(key));
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				// The system property wins, and the environment variable serves only as its
				// default. When neither is set, "${X}/log" stays "${X}/log".
				String v = System.getProperty(m.group(1), System.getenv(m.group(1)));
				// quoteReplacement keeps a $ or \ in the value literal, instead of treating it as
				// a group reference.
				m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? m.group() : v));
			}
			m.appendTail(sb);
			out.setProperty(key, sb.toString());
		}
		return out;
	}

	/**
	 * The object's public instance fields, by name, in declaration order.
	 */
	public static StringKeyLinkedMap<Object> getConfigDefault(Object o) {
		StringKeyLinkedMap<Object> map = new StringKeyLinkedMap<Object>();
		for (Field f : o.getClass().getFields()) {
			// Static fields are skipped, and a field that can't be read is left out of the map.
			if (Modifier.isStatic(f.getModifiers())) {
				continue;
			}
			try {
				map.put(f.getName(), f.get(o));
			} catch (Exception e) {
			}
		}
		return map;
	}

	public static Value toValue(Object o) {
		if (o == null) {
			return new TextValue("");
		} else if (o instanceof Boolean) {
			return new BooleanValue((Boolean) o);
		} else if (o instanceof Float || o instanceof Double) {
			return new DoubleValue(((Number) o).doubleValue());
		} else if (o instanceof Number) {
			return new DecimalValue(((Number) o).longValue());
		} else if (o instanceof String[]) {
			return new ListValue().add((String[]) o);
		}
		return new TextValue(o.toString());
	}
}
