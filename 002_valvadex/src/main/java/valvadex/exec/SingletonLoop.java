/*
 * Runs the subclass's process() on this thread repeatedly, sleeping interval milliseconds between
 * passes, until shutdown() clears the run flag, then calls close() once.
 */
package valvadex.exec;

import valvadex.util.IShutdown;
import valvadex.util.ThreadUtil;

public abstract class SingletonLoop extends Thread implements IShutdown {
	public void shutdown() {
		this.brun = false;
	}

	private boolean brun = true;
	private long interval = 1000;

	public SingletonLoop() {
	}

	public SingletonLoop setInterval(long interval) {
		this.interval = interval;
		return this;
	}

	@Override
	public final void run() {
		ShutdownManager.add(this);

		while (brun) {
			try {
				process();
			} catch (Throwable t) {
				t.printStackTrace();
			}
			// Sleeps after each pass, including a failed one.
			ThreadUtil.sleep(interval);
		}
		close();
	}

	protected void close() {
	}

	protected abstract void process() throws Exception;

}
