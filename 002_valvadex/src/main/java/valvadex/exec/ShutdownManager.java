/*
 * Keeps the parts registered through add and stops them in shutdown, the newest first.
 */
package valvadex.exec;

import java.util.ArrayList;
import java.util.List;

import valvadex.util.IShutdown;

/**
 * Shuts the registered parts down, the last registered first.
 */
public class ShutdownManager {
	private static final List<IShutdown> list = new ArrayList<IShutdown>();

	public static synchronized void add(IShutdown s) {
		list.add(s);
	}

	public static synchronized void shutdown() {
		for (int i = list.size() - 1; i >= 0; i--) {
			try {
				list.get(i).shutdown();
			} catch (Throwable t) {
				// A failing part is printed, and the loop goes on with the rest.
				t.printStackTrace();
			}
		}
		// The list is cleared, so a second shutdown finds nothing to stop.
		list.clear();
	}
}
