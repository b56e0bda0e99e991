/*
 * Keeps the registered threads in a synchronized set with weak keys, so a thread leaves the set
 * once it is otherwise unreferenced.
 */
package valvadex.agent.conf;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Registers the agent's own long-running threads.
 */
public class ConfThread {
	private static final Set<Thread> threads = Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<Thread, Boolean>()));

	public static void valvadex(Thread t) {
		threads.add(t);
	}
}
