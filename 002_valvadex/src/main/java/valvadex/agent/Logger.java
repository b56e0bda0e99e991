/*
 * Every println, info, green and red overload ends in the synchronized write. write timestamps the
 * line, prints it, appends it to the day's file, and on the first write of a new day sweeps old
 * files. The interval overloads first pass through checkInterval, which keeps the last print time
 * per id in a shared map. getLogFiles and read let callers list the log folder and page backwards
 * through one file by byte offsets.
 */
package valvadex.agent;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import valvadex.agent.conf.ConfLog;
import valvadex.lang.value.MapValue;

/**
 * The agent's log: each line goes to the console and to the day's file
 * {log_name}-{yyyyMMdd}.log under ConfLog.log_root. Files older than log_keep_days are removed.
 * A call with an interval prints the same id at most once per that many seconds.
 */
public class Logger {

	/**
	 * Passing before back as the next endpos reads the chunk just ahead of this one.
	 */
	public static class LogData {
		public long before;
		public long next;
		public String text;
	}

	/**
	 * Holds the millisecond time each id last printed. Entries are never removed, so the map grows
	 * with each distinct id.
	 */
	private static final Map<String, Long> lastPrinted = new ConcurrentHashMap<String, Long>();
	/**
	 * Starts empty, so the first successful write in a process always runs the sweep.
	 */
	private static String lastDay = "";

	public static void println(String message) {
		write(null, message);
	}

	public static void println(String id, String message) {
		write(id, message);
	}

	public static void println(String id, Throwable t) {
		write(id, getCallStack(t));
	}

	public static void println(Class<?> c, String message) {
		write(c.getSimpleName(), message);
	}

	public static void println(Class<?> c, Throwable t) {
		write(c.getSimpleName(), getCallStack(t));
	}

	public static void println(String id, int interval, Object message) {
		if (checkInterval(id, interval)) {
			write(id, String.valueOf(message));
		}
	}

	public static void println(String id, int interval, Throwable t) {
		if (checkInterval(id, interval)) {
			write(id, getCallStack(t));
		}
	}

	public static void println(String id, int interval, String message, Throwable t) {
		if (checkInterval(id, interval)) {
			write(id, message + "\n" + getCallStack(t));
		}
	}

	public static void info(String message) {
		write(null, message);
	}

	public static void info(String id, String message) {
		write(id, message);
	}

	public static void green(String message) {
		// ANSI codes: 32 turns text green and 0 resets it. The codes are also written into the log
		// file.
		write(null, "\u001B[32m" + message + "\u001B[0m");
	}

	public static void green(String id, String message) {
		write(id, "\u001B[32m" + message + "\u001B[0m");
	}

	public static void red(String message) {
		write(null, "\u001B[31m" + message + "\u001B[0m");
	}

	public static String getCallStack(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * Example with interval 10: last print at 1000 ms and now at 5000 ms gives 5000 < 11000, so
	 * the line is suppressed. A first call for an id, or an interval of 0 or less, prints and
	 * records the time. The get and put are separate steps, so two threads can both pass.
	 */
	private static boolean checkInterval(String id, int interval) {
		long now = System.currentTimeMillis();
		Long last = lastPrinted.get(id);
		// 1000L makes the product long, so large intervals do not overflow int.
		if (interval > 0 && last != null && now < last + interval * 1000L) {
			return false;
		}
		lastPrinted.put(id, now);
		return true;
	}

	/**
	 * Synchronized so lines from different threads are not interleaved and the lastDay check and
	 * update happen one at a time.
	 */
	private static synchronized void write(String id, String message) {
		Date now = new Date();
		String line = new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS").format(now) + (id == null ? " " : " [" + id + "] ") + message;
		System.out.println(line);
		File dir = new File(ConfLog.log_root);
		dir.mkdirs();
		String day = new SimpleDateFormat("yyyyMMdd").format(now);
		// The true argument opens the file in append mode. The name follows the pattern
		// log_name-yyyyMMdd.log.
		try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, ConfLog.log_name + "-" + day + ".log"), true))) {
			out.println(line);
		} catch (Exception e) {
			// When the file cannot be written, the line has already gone to the console. The sweep
			// is skipped, and lastDay stays unchanged so a later write tries again.
			return;
		}
		if (!day.equals(lastDay)) {
			lastDay = day;
			removeOldFiles(dir, now.getTime());
		}
	}

	private static void removeOldFiles(File dir, long now) {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			File f = files[i];
			// Age is judged by lastModified, not by the date in the name, and only files with this
			// log_name prefix are touched. With log_keep_days 7 the cutoff is 604,800,000 ms.
			if (f.getName().startsWith(ConfLog.log_name + "-") && f.getName().endsWith(".log")
					&& f.lastModified() < now - ConfLog.log_keep_days * 24 * 3600 * 1000L) {
				f.delete();
			}
		}
	}

	/**
	 * The log files in the log folder with their sizes.
	 */
	public static MapValue getLogFiles() {
		MapValue m = new MapValue();
		File[] files = new File(ConfLog.log_root).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isFile() && files[i].getName().endsWith(".log")) {
				m.put(files[i].getName(), files[i].length());
			}
		}
		return m;
	}

	/**
	 * Reads up to length bytes that end at endpos (the file's end when endpos is negative or past
	 * it). before is where the text starts, next is where it ends. Null when the file is absent.
	 */
	public static LogData read(String file, long endpos, long length) {
		// getName drops any directory part, so the name is always resolved directly inside
		// log_root.
		File f = new File(ConfLog.log_root, new File(file).getName());
		if (!f.isFile()) {
			return null;
		}
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			long size = raf.length();
			if (endpos < 0 || endpos > size) {
				endpos = size;
			}
			// Example: size 5000, endpos -1 becomes 5000; length 1000 gives start 4000 and 1000
			// bytes. A length beyond endpos starts at 0.
			long start = Math.max(0, endpos - length);
			// A chunk that starts in the middle of a multi-byte UTF-8 character decodes that
			// fragment as replacement characters.
			byte[] buff = new byte[(int) (endpos - start)];
			raf.seek(start);
			raf.readFully(buff);
			LogData data = new LogData();
			data.before = start;
			data.next = endpos;
			data.text = new String(buff, "UTF-8");
			return data;
		} catch (Exception e) {
			return null;
		}
	}
}
