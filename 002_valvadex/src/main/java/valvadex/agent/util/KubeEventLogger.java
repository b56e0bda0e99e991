/*
 * Writes timestamped lines tagged with an id to kube_event_listener.log under the configured log
 * root. Each println reopens the file and closes it again. A lazily created singleton creates an
 * empty log file when it is first requested. Once the file passes the size threshold, it is copied
 * to a ".1.log" file and then truncated.
 */
package valvadex.agent.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.io.FileUtils;

import valvadex.agent.conf.ConfLog;
import valvadex.util.DateUtil;

public class KubeEventLogger {

	private static final String LOGFILE_PREFIX = "kube_event_listener";
	/**
	 * 10 MB, in bytes.
	 */
	private static final int truncateThreshold = 10 * 1024 * 1024;

	private static KubeEventLogger instance;

	public synchronized static KubeEventLogger getInstance() {
		if (instance == null) {
			instance = new KubeEventLogger();
			instance.init();
		}
		return instance;
	}

	private void init() {
		// create print writer and close it instantly to make an empty log file
		PrintWriter pw = null;
		try {
			pw = getWriter();
			if (pw != null)
				pw.close();
		} catch (IOException e) {
			// Ignore error message
			ExceptionUtil.ignore(e);
		}
	}

	public static File getLogFileDir() {
		return new File(ConfLog.log_root);
	}

	private PrintWriter getWriter() throws IOException {
		File root = getLogFileDir();

		// If the directory still cannot be written after mkdirs, null is returned and println
		// writes nothing.
		if (root.canWrite() == false)
			root.mkdirs();
		if (root.canWrite() == false)
			return null;

		boolean isAppend = true;
		// kube_event_listener.log
		File file = new File(root, LOGFILE_PREFIX + ".log");
		if (file.exists() && file.length() > truncateThreshold) {
			// kube_event_listener.1.log
			File rotatedFile = new File(root, LOGFILE_PREFIX + ".1.log");
			// Each rotation overwrites the previous ".1.log", so only one older generation is
			// kept. The writer then opens the live file without append, which empties it.
			FileUtils.copyFile(file, rotatedFile);
			isAppend = false;
		}
		return new PrintWriter(new FileWriter(file, isAppend));
	}

	private static String build(String id, String message) {
		// Timestamp, then "[id]", then the message, with no separators, e.g.
		// "<datetime>[pod-1]Created".
		return new StringBuffer(20 + id.length() + message.length()).append(DateUtil.datetime(DateUtil.now()))
				.append("[").append(id).append("]").append(message).toString();
	}

	public void println(String id, String msg) throws IOException {
		PrintWriter pw = getWriter();
		if (pw != null)
			try {
				pw.println(build(id, msg));
			} finally {
				if (pw != null)
					pw.close();
			}
	}
}
