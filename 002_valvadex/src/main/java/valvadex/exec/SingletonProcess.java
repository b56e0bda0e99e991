package valvadex.exec;

import valvadex.util.IShutdown;
import valvadex.util.RequestQueue;
import valvadex.util.ThreadUtil;

public abstract class SingletonProcess<V> extends Thread implements IShutdown {

	protected final RequestQueue<V> queue;
	public int dropCount = 0;

	public SingletonProcess(int qsize) {
		this(null, false, qsize);
	}

	public SingletonProcess(String name, boolean daemon, int qsize) {
		if (name == null)
			this.setName(ThreadUtil.getName(getClass()));
		else
			this.setName(name);
		this.queue = new RequestQueue<V>(qsize);
		this.setDaemon(daemon);

		// Started from the constructor, so the worker runs before a subclass constructor finishes.
		this.start();

		ShutdownManager.add(this);
	}

	public int getQueueSize() {
		return this.queue.size();

	}

	public boolean isQueueFull() {
		return this.queue.size() == this.queue.getCapacity();
	}

	public RequestQueue<V> getQueue() {
		return this.queue;
	}

	public int getDropCount() {
		// Read-and-reset: each call returns drops since the previous call, and the two steps are
		// not atomic.
		int n = dropCount;
		dropCount = 0;
		return n;
	}

	/*
	 * add the queue.
	 * 
	 * @param sync if true then wait until added. else if false, skip if full.
	 * 
	 * @param p
	 */
	public void add(boolean sync, V p) {
		if (sync)
			this.addWait(p);
		else
			this.add(p);
	}

	/*
	 * add the queue. skip if full.
	 * 
	 * @param p
	 */
	public boolean add(V p) {
		boolean ok = this.queue.put(p);
		if (ok == false)
			dropCount++;
		return ok;
	}

	/**
	 * add the queue. wait until added.
	 * 
	 * @param p
	 */
	public void addWait(V p) {
		// Retries every 10 ms until the queue accepts; blocks forever if it stays full.
		while (this.queue.put(p) == false) {
			ThreadUtil.sleep(10);
		}
	}

	public void shutdown() {
		this.brun = false;
	}

	protected boolean brun = true;

	private long lastlog = 0;

	@Override
	public final void run() {
		// Shutdown is only noticed after queue.get returns, so an empty queue can delay exit.
		while (brun) {
			V p = this.queue.get();

			try {
				process(p);
			} catch (Throwable t) {
				// print errors at most once every 10 seconds
				long now = System.currentTimeMillis();
				if (now - lastlog >= 10000) {
					lastlog = now;
					t.printStackTrace();
				}
			}
		}
		close();
	}

	protected void close() {
		// do nothing.
	}

	protected abstract void process(V p) throws Exception;

}
