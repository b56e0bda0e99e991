package valvadex.util;

import java.net.InetAddress;

/**
 * This process's id and host name.
 */
public class SysJMX {

	public static int getProcessPID() {
		return (int) ProcessHandle.current().pid();
	}

	/** The local host name, or "localhost" when it cannot be resolved. */
	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Throwable t) {
			return "localhost";
		}
	}
}
