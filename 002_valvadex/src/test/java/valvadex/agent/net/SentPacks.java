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

	public static void start() throws InterruptedException {
		TcpRequestMgr mgr = TcpRequestMgr.getInstance();
		mgr.add((byte) 0, false, 0, (short) 0, new byte[0]);
		mgr.add((byte) 0, false, 0, (short) 0, new byte[0]);
		Thread.sleep(1000);
		Thread drain = new Thread(() -> {
			while (true) {
				TcpRequestMgr.Data d = mgr.queue.get();
				try {
					if (d.pack.length > 0) {
						Pack p = new DataInputX(d.pack).readPack();
						synchronized (seen) {
							seen.add(p);
						}
					}
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}, "SentPacks");
		drain.setDaemon(true);
		drain.start();
	}

	/** The queued packs that match, waiting up to timeoutMillis for at least one. */
	public static <T extends Pack> List<T> await(Class<T> type, Predicate<T> match, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		List<T> found = new ArrayList<>();
		while (true) {
			synchronized (seen) {
				for (Pack p : seen) {
					if (type.isInstance(p) && match.test(type.cast(p))) {
						found.add(type.cast(p));
					}
				}
			}
			if (!found.isEmpty() || System.currentTimeMillis() > end) {
				return found;
			}
			Thread.sleep(200);
		}
	}
}
