/*
 * Runs a task forever on the calling thread, sleeping between runs. Each Exception goes to the
 * handler; a failing handler or an interrupted sleep is only printed, so the loop continues either
 * way.
 */
package valvadex.agent.util;

import valvadex.lang.H1;

public class SafeUtil {

	public static void runInfinitely(long sleeptime, Runnable runnable, H1<Exception> handler) {
		while (true) {
			try {
				runnable.run();
			} catch (Exception e) {
				try {
					handler.process(e);
				} catch (Exception e1) {
					ExceptionUtil.printStack(e1);
				}
			}
			try {
				Thread.sleep(sleeptime);
			} catch (InterruptedException e) {
				ExceptionUtil.printStack(e);
			}
		}
	}
}
