/*
 * Serves configuration requests from network clients: process decodes each NetData payload into a
 * MapValue and dispatches it by its "cmd" text to a Handle registered in cmdTable, of which init
 * registers only "get". Handlers and error paths reply through resp or fail, and both end in
 * sendToNode, which frames the bytes and writes them to the requesting channel. getInstance keeps
 * one shared instance whose creation time drives the "get" grace period.
 */
package valvadex.confbase.clients;

import io.netty.channel.Channel;

import java.io.IOException;

import valvadex.confbase.Logger;
import valvadex.confbase.core.ConfModel;
import valvadex.confbase.core.ConfigManager;
import valvadex.confbase.net.BufferUtil;
import valvadex.confbase.net.NetData;
import valvadex.exec.SingletonProcess;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class ReqestProcess extends SingletonProcess<NetData> {
	private static ReqestProcess instance = null;

	public static final synchronized ReqestProcess getInstance() {
		if (instance == null) {
			instance = new ReqestProcess();
		}
		return instance;
	}

	/**
	 * Creation time, used by the "get" handler to decide what to report for unknown ids.
	 */
	long uptime = System.currentTimeMillis();

	public ReqestProcess() {
		super(1024);
		init();
	}

	private StringKeyLinkedMap<Handle> cmdTable = new StringKeyLinkedMap<>();

	private void init() {

		cmdTable.put("get", new Handle() {
			@Override
			public void process(Channel channel, MapValue msg) {
				String id = msg.getText("id");
				long filetime = msg.getLong("filetime");

				// Three outcomes: unknown id, client already current, or full config sent.
				ConfModel cm = ConfigManager.getInstance().getConfModel(id);
				if (cm == null) {
					long now = System.currentTimeMillis();
					// For an unknown id the reply says exist=true only within 3000 ms of this
					// object's creation; a request 1500 ms after start gets exist=true, filetime 0
					// and no config, one at 5000 ms gets exist=false.
					boolean existFile = (now - uptime) < 3000L;
					resp(channel, existFile, 0, null);
					return;
				} else if (cm.filetime <= filetime) {
					boolean existFile = true;
					resp(channel, existFile, 0, null);
					return;
				} else {
					String oname = msg.getText("oname");
					StringBuffer sb = new StringBuffer();
					sb.append("send ");
					if (oname != null) {
						sb.append(oname + " ");
					}
					sb.append(channel.remoteAddress());
					sb.append(" id=" + id);
					sb.append(" prop-count=" + cm.conf.size());
					Logger.info(sb.toString());

					// Only this branch sends the stored filetime and properties, after logging the
					// requester and property count.
					resp(channel, true, cm.filetime, cm.conf);
				}
			}
		});
	}

	public void process(NetData data) throws IOException {

		MapValue p = (MapValue) new DataInputX(data.data).readValue();

		// A missing or blank cmd is rejected with "no cmd"; any name not in cmdTable gets "Unknown
		// cmd" plus the name.
		String cmd = StringUtil.trim(p.getText("cmd"));
		if (cmd == null || cmd.length() == 0) {
			fail(data.channel, "no cmd");
			return;
		} else {
			Handle h = cmdTable.get(cmd);
			if (h != null) {
				h.process(data.channel, p);
			} else {
				fail(data.channel, "Unknown cmd " + cmd);
			}
		}
	}

	/**
	 * ok is always true here; "config" is added only when data is non-null.
	 */
	protected static void resp(Channel channel, boolean exist, long filetime, MapValue data) {
		MapValue r = new MapValue();
		r.put("ok", true);
		r.put("exist", exist);
		r.put("filetime", filetime);

		if (data != null) {
			r.put("config", data);
		}
		sendToNode(channel, DataOutputX.toBytes(r));
	}

	/**
	 * Error replies carry ok=false and, when given, the reason text.
	 */
	protected static void fail(Channel channel, String reason) {
		MapValue r = new MapValue();
		r.put("ok", false);
		if (reason != null) {
			r.put("reason", reason);
		}
		sendToNode(channel, DataOutputX.toBytes(r));
	}

	protected static boolean sendToNode(Channel channel, byte[] bytes) {
		try {
			DataOutputX out = new DataOutputX();
			// frame: magic header followed by length-prefixed payload
			out.writeShort(0xCAFE);
			out.writeIntBytes(bytes);
			// Locking on the channel keeps frames from concurrent senders from interleaving; when
			// the channel is not writable the reply is dropped and false is returned.
			synchronized (channel) {
				if (channel.isWritable()) {
					BufferUtil.writeFlush(channel, out.toByteArray());
					return true;
				} else {
					return false;
				}
			}
		} catch (Throwable e) {
			// Any failure while framing or writing is printed and reported as false rather than
			// thrown to the caller.
			e.printStackTrace();
			return false;
		}
	}
}
