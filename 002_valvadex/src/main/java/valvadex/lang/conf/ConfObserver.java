package valvadex.lang.conf;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs the registered callbacks after every configuration reload. A name registers one callback;
 * registering it again replaces the earlier one.
 */
public class ConfObserver {
	private static final Map<String, Runnable> observers = new LinkedHashMap<String, Runnable>();

	public static synchronized void add(String name, Runnable callback) {
		observers.put(name, callback);
	}

	public static void run() {
		Runnable[] list;
		synchronized (ConfObserver.class) {
			list = observers.values().toArray(new Runnable[0]);
		}
		for (Runnable r : list) {
			try {
				r.run();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
}
