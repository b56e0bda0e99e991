/*
 * Daemon thread that loops forever. Each cycle it sleeps count_interval and builds a new
 * KubeMasterCountPack stamped with the current time and SecurityMaster's PCODE and OID. AgentInfo,
 * SysInfo and ContainerInfo then fill the pack in that order, and the serialized pack is sent
 * through DataPackSender.
 */
package valvadex.agent.counter;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.task.AgentInfo;
import valvadex.agent.counter.task.ContainerInfo;
import valvadex.agent.counter.task.SysInfo;
import valvadex.agent.data.DataPackSender;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.KubeMasterCountPack;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

/**
 * Every count_interval, runs the counter tasks into one KubeMasterCountPack and sends it.
 */
public class CountingExecutingManager extends Thread {
	private static CountingExecutingManager instance;

	private final ICounterTask[] tasks = { new AgentInfo(), new SysInfo(), new ContainerInfo() };

	/**
	 * Synchronized so only one thread is ever created and started; later calls return that same
	 * thread.
	 */
	public static final synchronized CountingExecutingManager getInstance() {
		if (instance == null) {
			instance = new CountingExecutingManager();
			instance.setDaemon(true);
			instance.setName(ThreadUtil.getName(instance));
			instance.start();
		}
		return instance;
	}

	@Override
	public void run() {
		while (true) {
			// The sleep comes first, so the first pack goes out one interval after start. The
			// interval is reread each cycle, so a changed setting takes effect on the next sleep.
			ThreadUtil.sleep(Configure.getInstance().count_interval);
			SecurityMaster secu = SecurityMaster.getInstance();
			KubeMasterCountPack pack = new KubeMasterCountPack();
			pack.time = DateUtil.currentTime();
			pack.pcode = secu.PCODE;
			pack.oid = secu.OID;
			for (ICounterTask task : tasks) {
				try {
					task.process(pack);
				} catch (Throwable t) {
					Logger.println("CountingExecutingManager", 10, t);
				}
			}
			DataPackSender.send(pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));
		}
	}
}
