/*
 * Counter task run with each count pack: it periodically re-sends the boot parameters in info,
 * re-queues the object name text every five minutes, and clears the remembered text hashes once
 * per new connection so texts reach the new peer again.
 */
package valvadex.agent.counter.task;

import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.agent.net.TcpSession;
import valvadex.lang.pack.KubeMasterCountPack;
import valvadex.lang.pack.ParamPack;

public class AgentInfo implements ICounterTask {

	public static ParamPack info;
	public long startTime = System.currentTimeMillis();

	public void process(KubeMasterCountPack pack) {

		long now = System.currentTimeMillis();

		// The first boot send comes five minutes after construction; moving startTime an hour
		// ahead then spaces later sends 65 minutes apart, e.g. sent at minute 5, next after minute
		// 70.
		if (now > startTime + 5 * 60000L) {
			startTime = now + 60 * 60000L;
			DataPackSender.sendBoot(info);
			ProjectNamespaceHelper.getInstance().sendBootInfo(info);
		}

		sendName(now);

		// Five seconds after a connection, every remembered hash is cleared once, so texts are
		// sent again to the new peer.
		if (TcpSession.last_connected_time > 0 && now > TcpSession.last_connected_time + 5 * 1000L
				&& reset_connected_time != TcpSession.last_connected_time) {
			reset_connected_time = TcpSession.last_connected_time;
			DataTextAgent.getInstance().reset();
		}
	}

	private long last_name_sent = 0;
	/**
	 * Static, so the once-per-connection reset is shared by every AgentInfo instance.
	 */
	private static long reset_connected_time = 0;

	private void sendName(long now) {
		if (now - last_name_sent < 5 * 60000L)
			return;
		last_name_sent = now;
		SecurityMaster sm = SecurityMaster.getInstance();
		if (sm.ONAME != null) {
			DataTextAgent.getInstance().add((byte) 13, sm.OID, sm.ONAME);
			ProjectNamespaceHelper.getInstance().addText((byte) 13, sm.OID, sm.ONAME);
		}
	}
}
