package valvadex.agent.util;

import valvadex.agent.Logger;

public class ExceptionUtil {

	/**
	 * Logs the throwable with its stack.
	 */
	public static void printStack(Throwable t) {
		Logger.println("ExceptionUtil", t);
	}

	/**
	 * For a throwable that is caught on purpose and needs no action.
	 */
	public static void ignore(Throwable t) {
	}
}
