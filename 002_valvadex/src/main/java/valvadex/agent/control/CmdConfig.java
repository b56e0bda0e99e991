package valvadex.agent.control;

import java.io.ByteArrayInputStream;
import java.util.Properties;

import valvadex.agent.Configure;
import valvadex.lang.value.MapValue;

/**
 * The agent's configuration file as a map, as CmdConfig4ConfBase reads the confbase one.
 */
public class CmdConfig {

	public static MapValue readConfig() {
		String text = Configure.getInstance().loadText();
		Properties p = new Properties();
		try {
			if (text != null) {
				p.load(new ByteArrayInputStream(text.getBytes()));
			}
		} catch (Exception e) {
		}
		MapValue m = new MapValue();
		for (String key : p.stringPropertyNames()) {
			m.put(key, p.getProperty(key));
		}
		return m;
	}
}
