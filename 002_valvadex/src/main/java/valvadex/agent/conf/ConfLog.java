package valvadex.agent.conf;

import valvadex.agent.Configure;

/**
 * The agent's log settings, taken from the configuration on every reload.
 */
public class ConfLog {
	public static String log_root = System.getProperty("valvadex.home", ".") + "/logs";
	public static String log_name = "master";
	public static int log_keep_days = 7;

	public static void apply(Configure conf) {
		log_root = conf.getValue("log_root", System.getProperty("valvadex.home", ".") + "/logs");
		log_name = conf.getValue("log_name", "master");
		log_keep_days = conf.getInt("log_keep_days", 7);
	}
}
