package valvadex.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;

/**
 * Thread helpers: sleeping, naming, and a view of the JVM's threads.
 */
public class ThreadUtil {

	/** Sleeps; an interrupt ends the sleep early and stays set. */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static String getName(Class<?> c) {
		String name = c.getSimpleName();
		return name.length() > 0 ? name : c.getName();
	}

	public static String getName(Thread t) {
		return getName(t.getClass());
	}

	/**
	 * The live threads as columns: id, name, stat (state) and cpu (CPU time in ms, -1 when not
	 * measured).
	 */
	public static MapValue getThreadList() {
		ThreadMXBean bean = ManagementFactory.getThreadMXBean();
		MapValue m = new MapValue();
		ListValue id = m.newList("id");
		ListValue name = m.newList("name");
		ListValue stat = m.newList("stat");
		ListValue cpu = m.newList("cpu");
		for (ThreadInfo info : bean.getThreadInfo(bean.getAllThreadIds())) {
			if (info == null)
				continue;
			id.add(info.getThreadId());
			name.add(info.getThreadName());
			stat.add(info.getThreadState().toString());
			long nanos = bean.isThreadCpuTimeEnabled() ? bean.getThreadCpuTime(info.getThreadId()) : -1;
			cpu.add(nanos < 0 ? -1 : nanos / 1000000L);
		}
		return m;
	}

	/** One thread's state, lock, counts, CPU time and stack; only "Thread Id" if it is gone. */
	public static MapValue getThreadDetail(long threadId) {
		ThreadMXBean bean = ManagementFactory.getThreadMXBean();
		MapValue m = new MapValue();
		m.put("Thread Id", threadId);
		ThreadInfo info = bean.getThreadInfo(threadId, Integer.MAX_VALUE);
		if (info == null)
			return m;
		m.put("Thread Name", info.getThreadName());
		m.put("State", info.getThreadState().toString());
		m.put("Lock Name", info.getLockName());
		m.put("Lock Owner Id", info.getLockOwnerId());
		m.put("Lock Owner Name", info.getLockOwnerName());
		m.put("Blocked Count", info.getBlockedCount());
		m.put("Waited Count", info.getWaitedCount());
		m.put("Thread Cpu Time", bean.isThreadCpuTimeEnabled() ? bean.getThreadCpuTime(threadId) / 1000000L : -1);
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement e : info.getStackTrace())
			sb.append(e).append('\n');
		m.put("Stack Trace", sb.toString());
		return m;
	}
}
