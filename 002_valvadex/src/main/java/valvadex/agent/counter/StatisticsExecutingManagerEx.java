/*
 * Daemon thread that loops forever. Each cycle it sleeps stat_interval and builds a new
 * KubeMasterStatPack carrying the current time and SecurityMaster's PCODE and OID.
 * AllResourcesInfo and then ListUpMicroAgent fill the pack, and the serialized pack is sent
 * through DataPackSender.
 */
package valvadex.agent.counter;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.stat.ListUpMicroAgent;
import valvadex.agent.data.DataPackSender;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.KubeMasterStatPack;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

/**
 * Every stat_interval, runs the stat tasks into one KubeMasterStatPack and sends it.
 */
public class StatisticsExecutingManagerEx extends Thread {
	private static StatisticsExecutingManagerEx instance;

	private final IStatTask[] tasks = { new AllResourcesInfo(), new ListUpMicroAgent() };

	/**
	 * Synchronized so only one thread is created and started; later calls return that same thread.
	 */
	public static final synchronized StatisticsExecutingManagerEx getInstance() {
		if (instance == null) {
			instance = new StatisticsExecutingManagerEx();
			instance.setDaemon(true);
			instance.setName(ThreadUtil.getName(instance));
			instance.start();
		}
		return instance;
	}

	@Override
	public void run() {
		while (true) {
			// Sleeping first delays the first pack by one interval. Reading the setting each cycle
			// applies a change on the next sleep.
			ThreadUtil.sleep(Configure.getInstance().stat_interval);
			SecurityMaster secu = SecurityMaster.getInstance();
			KubeMasterStatPack pack = new KubeMasterStatPack();
			pack.time = DateUtil.currentTime();
			pack.pcode = secu.PCODE;
			pack.oid = secu.OID;
			for (IStatTask task : tasks) {
				try {
					task.process(pack);
				} catch (Throwable t) {
					Logger.println("StatisticsExecutingManagerEx", 10, t);
				}
			}
			DataPackSender.send(pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));
		}
	}
}
