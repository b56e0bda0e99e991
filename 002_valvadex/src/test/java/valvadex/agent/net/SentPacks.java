package valvadex.agent.net;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import valvadex.io.DataInputX;
import valvadex.lang.pack.Pack;

/**
 * The packs the agent queues for the collection server in TcpRequestMgr. Without a licence the session
 * never opens, so each of the two sender threads takes one item and then waits for ever: start() hands
 * them one empty filler each, then a daemon thread of the test takes and keeps every later pack.
 */
public class SentPacks {
	static final List<Pack> seen = new ArrayList<>();

	static {
		TcpRequestMgr mgr = TcpRequestMgr.getInstance();
		mgr.add((byte) 0, true, 0, (short) 0, new byte[0]);
		mgr.add((byte) 0, true, 0, (short) 0, new byte[0]);
		long end = System.currentTimeMillis() + 10000;
		while ((mgr.sender.getState() != Thread.State.TIMED_WAITING || mgr.sender2.getState() != Thread.State.TIMED_WAITING)
				&& System.currentTimeMillis() < end) {
			sleep(10);
		}
		Thread drain = new Thread(() -> {
			while (true) {
				byte[] pack = mgr.queue.get().pack;
				if (pack.length > 0) {
					synchronized (seen) {
						seen.add(new DataInputX(pack).readPack());
					}
				}
			}
		}, "SentPacks");
		drain.setDaemon(true);
		drain.start();
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Call before the agent queues anything: the two senders take the first two items. */
	public static void start() {
	}

	/**
	 * The first queued pack of the type that matches and that no call has taken yet, taken now, or null
	 * after 30 seconds.
	 */
	public static <T extends Pack> T next(Class<T> type, Predicate<T> match) {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() <= end) {
			synchronized (seen) {
				for (Iterator<Pack> it = seen.iterator(); it.hasNext();) {
					Pack p = it.next();
					if (type.isInstance(p) && match.test(type.cast(p))) {
						it.remove();
						return type.cast(p);
					}
				}
			}
			sleep(50);
		}
		return null;
	}
}
