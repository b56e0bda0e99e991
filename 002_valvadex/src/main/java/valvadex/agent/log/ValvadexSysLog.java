/*
 * Holds one system log record: fixed category, product and origin defaults, plus a title, message
 * and string tags set by name.
 */
package valvadex.agent.log;

import valvadex.lang.value.MapValue;

public class ValvadexSysLog {

	public String category = "#valvadexSysLog";
	public String product = "cpm";
	public String origin = "valvadex-master-agent";
	public String title;
	public String message;
	public MapValue tags = new MapValue();

	public void setTag(String key, String val) {
		tags.put(key, val);
	}

}
