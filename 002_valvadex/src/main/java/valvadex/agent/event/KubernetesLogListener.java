/*
 * Runs a daemon thread, started lazily by getInstance, that repeatedly asks KubernetesAPIHelper
 * for container log lines. Each line becomes a "container_log" TagCountPack carrying the supplied
 * attributes as tags and the line as its message. Packs are routed by namespace through
 * ProjectNamespaceHelper. After each process call, whether it succeeds or fails, the thread sleeps
 * 100 ms.
 */
package valvadex.agent.event;

import valvadex.agent.SecurityMaster;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.lang.H4;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.StringKeyLinkedMap;

public class KubernetesLogListener extends Thread {
	private static KubernetesLogListener instance;

	public final static synchronized KubernetesLogListener getInstance() {
		if (instance == null) {
			instance = new KubernetesLogListener();
			instance.setName("ValvaDex-Log-Listener");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	@Override
	public void run() {
		while (true) {
			try {
				process();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void process() throws Exception {
		SecurityMaster secu = SecurityMaster.getInstance();

		KubernetesAPIHelper.getInstance().getKubernetesLogs(new H4<String, StringKeyLinkedMap<String>, String, Long>() {
			@Override
			public void process(String ns, StringKeyLinkedMap<String> attr, String line, Long now) throws Exception {
				sendAsLog(ns, now.longValue(), attr, line);
			}

			private void sendAsLog(String ns, long time, StringKeyLinkedMap<String> attr, String log) {
				TagCountPack p = new TagCountPack();

				p.pcode = secu.PCODE;
				p.oid = secu.OID;
				p.time = time;
				p.category = "container_log";
				for (String key : attr.keyArray()) {
					p.putTag(key, attr.get(key));
				}
				p.putTag("taglog", "1");
				p.put("message", log);

				// Lines with a null or empty namespace are dropped rather than sent.
				if (ns != null && ns.length() > 0) {
					ProjectNamespaceHelper.getInstance().send(ns, p);
				}
			}
		});
	}
}
