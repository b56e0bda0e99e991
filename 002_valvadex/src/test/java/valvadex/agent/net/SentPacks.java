package valvadex.agent.net;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import valvadex.io.DataInputX;
import valvadex.lang.pack.Pack;

/**
 * The packs the agent queues for the collection server. Without a licence no session opens, so
 * they stay in TcpRequestMgr's queue, and each of its two senders holds the one item it took.
 */
public class SentPacks {
	private static final BlockingQueue<Pack> packs = new LinkedBlockingQueue<>();

	static {
		TcpRequestMgr mgr = TcpRequestMgr.getInstance();
		mgr.add((byte) 0, true, 0, (short) 0, new byte[0]);
		mgr.add((byte) 0, true, 0, (short) 0, new byte[0]);
		long end = System.currentTimeMillis() + 10000;
		while ((mgr.sender.getState() != Thread.State.TIMED_WAITING || mgr.sender2.getState() != Thread.State.TIMED_WAITING)
				&& System.currentTimeMillis() < end) {
			sleep();
		}
		Thread reader = new Thread(() -> {
			for (;;) {
				byte[] pack = mgr.queue.get().pack;
				if (pack.length > 0) {
					packs.add(new DataInputX(pack).readPack());
				}
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	private static void sleep() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Call before the agent queues anything: the two senders take the first two items. */
	public static void open() {
	}

	/** The next queued pack of the type that matches, or null after 20 seconds. */
	public static <T extends Pack> T next(Class<T> type, Predicate<T> match) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		for (Pack p; (p = packs.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
			if (type.isInstance(p) && match.test(type.cast(p))) {
				return type.cast(p);
			}
		}
		return null;
	}
}
