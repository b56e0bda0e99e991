/*
 * Writes log lines stamped with date and time down to the millisecond. Both println forms and info
 * go through write, which prints the line to the console and then appends the same line to a file
 * chosen from the current configuration.
 */
package valvadex.confbase;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The confbase server's log: each line goes to the console and, unless log_rotation_enabled is
 * off, to {log_name}-{yyyyMMdd}.log under log_root (otherwise to {log_name}.log).
 */
public class Logger {

	public static void println(String id, String message) {
		write("[" + id + "] " + message);
	}

	public static void println(String id, Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		write("[" + id + "] " + sw);
	}

	public static void info(String message) {
		write(message);
	}

	/**
	 * Synchronized, so console and file lines from different threads don't mix; the file name's
	 * date comes from the same instant as the stamp, so a line and its file always agree on the
	 * day.
	 */
	private static synchronized void write(String message) {
		Date now = new Date();
		String line = new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS").format(now) + " " + message;
		System.out.println(line);
		// The configuration is read again for every line, so a changed log_root or log_name takes
		// effect from the next line, and mkdirs creates the folder when it is missing.
		Configure conf = Configure.getInstance();
		File dir = new File(conf.log_root);
		dir.mkdirs();
		String name = conf.log_rotation_enabled ? conf.log_name + "-" + new SimpleDateFormat("yyyyMMdd").format(now) : conf.log_name;
		try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, name + ".log"), true))) {
			out.println(line);
		} catch (Exception e) {
		}
	}
}
