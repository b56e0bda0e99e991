/*
 * Starts the agent in a fixed order. The home directory and configuration come first, then logging
 * and the random seed. Next it opens the server connection and waits for it before any scraper,
 * counter, processor or sender singleton is created. The workload pipeline is created only when
 * collect_workload is set. Last, it gathers JVM, OS and valvadex.* identity values into one
 * ParamPack, which is sent as the boot message, passed to ProjectNamespaceHelper and kept in
 * AgentInfo.info.
 */
package valvadex.agent.boot;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.List;
import java.util.Properties;

import valvadex.Version;
import valvadex.agent.App;
import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.CountingExecutingManager;
import valvadex.agent.counter.StatisticsExecutingManagerEx;
import valvadex.agent.counter.task.AgentInfo;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.ObjectManifestSender;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.agent.event.KubernetesEventListener;
import valvadex.agent.event.KubernetesLogListener;
import valvadex.agent.logo.Logo;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.net.TcpSession;
import valvadex.agent.net.master.ChildTcpServer;
import valvadex.agent.processor.ProcessorMeta;
import valvadex.agent.processor.ProcessorWorkload;
import valvadex.agent.scraper.ScraperCustomResource;
import valvadex.agent.scraper.ScraperCustomResourceDefinitions;
import valvadex.agent.scraper.ScraperEndpoints;
import valvadex.agent.scraper.ScraperIngress;
import valvadex.agent.scraper.ScraperPersistentVolume;
import valvadex.agent.scraper.ScraperPersistentVolumeClaim;
import valvadex.agent.scraper.ScraperService;
import valvadex.agent.scraper.ScraperWorkload;
import valvadex.agent.sender.tagcount.ContainerVolumeMappingSender;
import valvadex.agent.sender.tagcount.CustomResourceDefinitionSender;
import valvadex.agent.sender.tagcount.CustomResourceSender;
import valvadex.agent.sender.tagcount.PodVolumeMappingSender;
import valvadex.agent.sender.tagcount.SenderMeta;
import valvadex.agent.sender.tagcount.SenderWorkload;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.BooleanValue;
import valvadex.util.JarUtil;
import valvadex.util.KeyGen;
import valvadex.util.SysJMX;

public class AgentBoot extends Thread {
	/**
	 * Synchronized and static, so two threads calling boot() at once run the sequence one after
	 * the other rather than interleaved.
	 */
	public final static synchronized void boot() {
		// valvadex.home defaults to the directory of the jar holding App, and must be set before the
		// configuration is reloaded.
		if (System.getProperty("valvadex.home") == null) {
			String home = JarUtil.getJarLocation(App.class);
			System.setProperty("valvadex.home", home);
		}

		Configure conf = Configure.getInstance();
		// Reload after valvadex.home is fixed, so the configuration is read relative to that
		// directory.
		conf.reload();

		Logger.info("AgentBoot", "start agent");

		// boot print
		Logo.print();

		// seed ready
		long seed = System.nanoTime() ^ ((long) SysJMX.getProcessPID()) << 32;
		KeyGen.setSeed(seed);

		// connect server
		TcpRequestMgr.getInstance();
		// Blocks until the session is connected, so everything created below can send data right
		// away.
		TcpSession.getInstance().waitForConnection();
		ScraperCustomResource.getInstance();
		ScraperCustomResourceDefinitions.getInstance();
		ScraperEndpoints.getInstance();
		ScraperService.getInstance();
		ScraperIngress.getInstance();

		ScraperPersistentVolume.getInstance();
		ScraperPersistentVolumeClaim.getInstance();

		CountingExecutingManager.getInstance();
		StatisticsExecutingManagerEx.getInstance();
		ChildTcpServer.getInstance();

		ProcessorMeta.getInstance();

		SenderMeta.getInstance();

		// The workload scraper, processor and sender are created together or not at all.
		if (Configure.getInstance().collect_workload) {
			ScraperWorkload.getInstance();
			ProcessorWorkload.getInstance();
			SenderWorkload.getInstance();
		}

		KubernetesEventListener.getInstance();
		KubernetesLogListener.getInstance();
		CustomResourceDefinitionSender.getInstance();
		CustomResourceSender.getInstance();

		PodVolumeMappingSender.getInstance();
		ContainerVolumeMappingSender.getInstance();

		ObjectManifestSender.getInstance();

		Properties sysProp = System.getProperties();

		ParamPack param = new ParamPack();
		// system info
		copy(sysProp, param, "java.version");
		copy(sysProp, param, "java.vendor");
		copy(sysProp, param, "java.home");
		copy(sysProp, param, "os.name");
		copy(sysProp, param, "os.arch");
		copy(sysProp, param, "file.encoding");

		RuntimeMXBean rmx = ManagementFactory.getRuntimeMXBean();
		List<String> cmdArgs = rmx.getInputArguments();
		// Heap and stack flags are split after four characters, e.g. "-Xmx512m" becomes key "-Xmx"
		// with value "512m" and "-Xss1m" becomes "-Xss" with "1m"; "-Xint" is stored as true.
		for (int i = 0; i < cmdArgs.size(); i++) {
			String x = cmdArgs.get(i);
			if (x.startsWith("-Xm") || x.startsWith("-Xs")) {
				param.put(x.substring(0, 4), x.substring(4));
			} else if (x.equals("-Xint")) {
				param.put(x, new BooleanValue(true));
			}
		}

		param.put("java.name", rmx.getName());
		param.put("java.start", rmx.getStartTime());
		// The start time is in milliseconds, so multiplying by 1,000,000 gives nanoseconds, e.g.
		// 1000 ms becomes 1,000,000,000.
		param.put("infra.createdtime", rmx.getStartTime() * 1000000L);

		// These valvadex.* properties are copied only if set by now; absent keys are skipped rather
		// than stored as null.
		copy(sysProp, param, "valvadex.pid");
		copy(sysProp, param, "valvadex.oid");
		copy(sysProp, param, "valvadex.oname");
		copy(sysProp, param, "valvadex.type");
		param.put("valvadex.version", Version.getAgentFullVersion());

		// The same pack goes to the boot sender and the namespace helper, and is kept in
		// AgentInfo.info for later reads.
		DataPackSender.sendBoot(param);

		ProjectNamespaceHelper.getInstance().sendBootInfo(param);

		AgentInfo.info = param;

		Logger.println("A158", 10, param.toFormatString());
	}

	/**
	 * Copies one system property into the pack only when the key exists.
	 */
	private static void copy(Properties sysp, ParamPack map, String key) {
		if (sysp.containsKey(key)) {
			map.put(key, sysp.getProperty(key));
		}
	}
}
