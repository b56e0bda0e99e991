package valvadex.agent.net;

import java.util.ArrayList;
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
	private static int cursor;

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

	/** The queued packs that match, waiting up to timeoutMillis for at least one. */
	public static <T extends Pack> List<T> await(Class<T> type, Predicate<T> match, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		List<T> found = new ArrayList<>();
		while (found.isEmpty() && System.currentTimeMillis() <= end) {
			synchronized (seen) {
				for (Pack p : seen) {
					if (type.isInstance(p) && match.test(type.cast(p))) {
						found.add(type.cast(p));
					}
				}
			}
			if (found.isEmpty()) {
				sleep(100);
			}
		}
		return found;
	}

	/** The next queued pack, after those already taken, of the type that matches, or null after 20 seconds. */
	public static <T extends Pack> T next(Class<T> type, Predicate<T> match) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() <= end) {
			synchronized (seen) {
				for (; cursor < seen.size(); cursor++) {
					Pack p = seen.get(cursor);
					if (type.isInstance(p) && match.test(type.cast(p))) {
						cursor++;
						return type.cast(p);
					}
				}
			}
			sleep(50);
		}
		return null;
	}
}
