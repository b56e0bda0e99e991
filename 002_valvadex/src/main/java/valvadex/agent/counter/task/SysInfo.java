/*
 * Fills the count pack with host facts: processor count, the agent's IP and listen port, JVM start
 * time and physical memory size.
 */
package valvadex.agent.counter.task;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.KubeMasterCountPack;

public class SysInfo implements ICounterTask {

	private boolean ok = true;

	@Override
	public void process(KubeMasterCountPack pack) {
		pack.sys_cores = Runtime.getRuntime().availableProcessors();

		pack.host_ip = SecurityMaster.getInstance().IP;
		pack.listen_port = Configure.getInstance().master_listen_port;

		RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
		pack.starttime = runtime.getStartTime();

		// ok turns false the first time physical memory can't be read, through a non-positive
		// value or an exception, and sys_mem falls back to the JVM's total heap for that call;
		// after that, later calls don't set sys_mem at all.
		if (ok) {
			try {
				OperatingSystemMXBean bean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
				pack.sys_mem = bean.getTotalPhysicalMemorySize();
				if (pack.sys_mem <= 0) {
					ok = false;
					pack.sys_mem = Runtime.getRuntime().totalMemory();
				}
			} catch (Exception e) {
				ok = false;
				pack.sys_mem = Runtime.getRuntime().totalMemory();
			}
		}
	}
}
