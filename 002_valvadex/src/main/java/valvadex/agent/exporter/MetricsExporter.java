/*
 * Creates one named daemon thread on the first getInstance call; synchronized creation keeps
 * concurrent callers from starting two.
 */
package valvadex.agent.exporter;

import valvadex.lang.pack.TagCountPack;

public class MetricsExporter extends Thread {

	private static MetricsExporter instance;

	public static synchronized MetricsExporter getInstance() {
		if (instance == null) {
			instance = new MetricsExporter();
			instance.setName("ValvaDex-Exporter");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	@Override
	public void run() {
	}

	public void sendTagCountPack(TagCountPack tagCountPack) {
	}
}
