package valvadex.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Clock helpers. currentTime and now follow the collection server's clock once setServerTime has
 * run; systime is the local clock.
 */
public class DateUtil {
	private static volatile long delta;

	/**
	 * Moves the clock offset toward the server's time by rate (1.0: take the server's time
	 * fully).
	 */
	public static void setServerTime(long serverTime, double rate) {
		long target = serverTime - System.currentTimeMillis();
		delta = (long) (delta + (target - delta) * rate);
	}

	public static long currentTime() {
		return System.currentTimeMillis() + delta;
	}

	public static long now() {
		return currentTime();
	}

	public static long systime() {
		return System.currentTimeMillis();
	}

	/** "yyyy-MM-dd HH:mm:ss" in the local zone. */
	public static String datetime(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}

	/** The current time as "yyyy-MM-dd HH:mm:ss.SSS". */
	public static String timestamp() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(currentTime()));
	}
}
