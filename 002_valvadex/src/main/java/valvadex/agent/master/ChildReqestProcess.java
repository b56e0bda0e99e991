/*
 * Handles requests from child agents arriving over Netty channels. Each NetData payload is decoded
 * into a MapValue and dispatched on its "cmd" text, and every request is answered on the same
 * channel through sendToNode. Registration fills the shared tables: node agents go into
 * NodeAgentTable, with their listen address in NodeListenTable under the node name. Micro agents
 * go into MicroAgentTable and are told the listen address of their node when that node registered
 * earlier. One lazily created instance is handed out by getInstance.
 */
package valvadex.agent.master;

import io.kubernetes.client.openapi.ApiException;
import io.netty.channel.Channel;

import java.io.IOException;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.collector.AllPodCollector;
import valvadex.agent.counter.ProjectHelper;
import valvadex.agent.net.master.BufferUtil;
import valvadex.agent.net.master.NetData;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.exec.SingletonProcess;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.H2;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.TextValue;
import valvadex.lang.var.ADDR;
import valvadex.util.StringUtil;

public class ChildReqestProcess extends SingletonProcess<NetData> {
	private static ChildReqestProcess instance = null;
	private static final Configure configure = Configure.getInstance();

	public static final synchronized ChildReqestProcess getInstance() {
		if (instance == null) {
			instance = new ChildReqestProcess();
		}
		return instance;
	}

	public ChildReqestProcess() {
		super(1024);
	}

	/**
	 * "echo" returns the request with ok and now added. "regist" needs a non-zero oid and a
	 * kube.micro or kube.node flag. "getNodeAccess" returns the node agent record whose nodeip
	 * matches. "getPodsByNode" is handled only while collect_apiserver_metric_by_leader is on;
	 * otherwise it falls through to the unknown-command failure.
	 */
	@Override
	public void process(NetData data) throws IOException {
		MapValue p = (MapValue) new DataInputX(data.data).readValue();
		String cmd = StringUtil.trim(p.getText("cmd"));
		if (cmd == null || cmd.length() == 0) {
			fail(data.channel);
			return;
		} else if (cmd.equals("echo")) {
			p.put("ok", true);
			p.put("now", System.currentTimeMillis());
			sendToNode(data.channel, DataOutputX.toBytes(p));
			return;
		} else if (cmd.equals("regist")) {
			int oid = p.getInt("oid");
			if (oid == 0) {
				fail(data.channel);
				return;
			} else if (p.getBoolean("kube.micro")) {
				MicroAgentTable.getInstance().put(oid, p);
				MapValue r = new MapValue();
				r.put("ok", true);
				r.put("now", System.currentTimeMillis());
				// The node address is attached only if a node agent registered under this name
				// earlier; otherwise the reply carries just ok and now.
				String nodename = p.getText("onode_name");
				if (nodename != null) {
					ADDR addr = NodeListenTable.getInstance().get(nodename);
					if (addr != null) {
						r.put("node.agent.ip", addr.host);
						r.put("node.agent.port", addr.port);
					}
				}
				sendToNode(data.channel, DataOutputX.toBytes(r));
			} else if (p.getBoolean("kube.node")) {
				// The node name and listen address stored here are what later micro registrations
				// look up by onode_name.
				NodeAgentTable.getInstance().put(oid, p);
				String nodename = p.getText("nodename");
				String node_agent_ip = p.getText("node.agent.ip");
				int node_agent_port = p.getInt("node.agent.port");
				NodeListenTable.getInstance().put(nodename, node_agent_ip, node_agent_port);

				// The reply carries each lookup the helper returns non-null, plus the project
				// route map. Any exception while building it is logged, and the node still gets a
				// plain ok reply without the lookups.
				try {
					MapValue r = new MapValue();
					r.put("ok", true);
					r.put("now", System.currentTimeMillis());
					
					MapValue replicasetLookup = KubernetesAPIHelper.getInstance().getPodnameReplicasetLookup();
					if (replicasetLookup != null) {
						r.put("podReplicasetLookup", replicasetLookup);
					}

					
					MapValue replicationcontrollerLookup = KubernetesAPIHelper.getInstance().getPodnameReplicationcontrollerLookup();
					if (replicationcontrollerLookup != null) {
						r.put("podReplicationcontrollerLookup", replicationcontrollerLookup);
					}
					
					MapValue jobParentLookup = KubernetesAPIHelper.getInstance().getJobParentLookup();
					if (jobParentLookup != null) {
						r.put("jobParentLookup", jobParentLookup);
					}
					
					MapValue rsParentLookup = KubernetesAPIHelper.getInstance().getRsParentLookup();
					if (rsParentLookup != null) {
						r.put("rsParentLookup", rsParentLookup);
					}
					
					MapValue namespaceLookup = KubernetesAPIHelper.getInstance().getCoNsLookup();
					if (namespaceLookup != null) {
						r.put("coNsLookup", namespaceLookup);
					}

					final MapValue projectRoute = new MapValue();
					// projectRoute is final so the anonymous callback can capture it; each
					// key/value pair the helper supplies is copied in.
					ProjectHelper.getInstance().populateProjectRoute(new H2<String, String>() {
						@Override
						public void process(String key, String value) throws Exception {
							projectRoute.put(key, value);
						}
					});
					r.put("project_route", projectRoute);

					sendToNode(data.channel, DataOutputX.toBytes(r));
				} catch (ApiException e) {
					Logger.println(getClass(), e);
					ok(data.channel);
				} catch (Exception e) {
					Logger.println(getClass(), e);
					ok(data.channel);
				}
				
			} else {
				fail(data.channel);
				return;
			}
			return;
		} else if (cmd.equals("getNodeAccess")) {
			String nodeip = p.getText("nodeip");
			// Returns the first node record whose nodeip text equals the requested one; a null
			// nodeip never matches, which gives a fail reply.
			MapValue access = NodeAgentTable.getInstance().getByProperty("nodeip", nodeip);
			if (access != null) {
				sendToNode(data.channel, DataOutputX.toBytes(access));
			} else {
				fail(data.channel);
			}
			return;
		} else if (cmd.equals("getPodsByNode") && configure.collect_apiserver_metric_by_leader) {
			String nodeName = p.getText("nodeName");
			String json = AllPodCollector.getInstance().getPodsFilteredByNodeName(nodeName);
			if (json != null) {
				sendToNode(data.channel, DataOutputX.toBytes(new TextValue(json)));
			} else {
				fail(data.channel);
			}
			return;
		}

		// Reached for unknown commands and for getPodsByNode when the config flag is off; the
		// reason echoes the command text.
		fail(data.channel, "Unknown cmd " + cmd);
	}

	private void ok(Channel channel) {
		MapValue r = new MapValue();
		r.put("ok", true);
		r.put("now", System.currentTimeMillis());
		sendToNode(channel, DataOutputX.toBytes(r));
	}

	/**
	 * Failure replies carry "fail" in place of "ok"; the overload below adds a reason.
	 */
	private void fail(Channel channel) {
		MapValue r = new MapValue();
		r.put("fail", true);
		r.put("now", System.currentTimeMillis());
		sendToNode(channel, DataOutputX.toBytes(r));
	}

	private void fail(Channel channel, String reason) {
		MapValue r = new MapValue();
		r.put("fail", true);
		r.put("reason", reason);
		r.put("now", System.currentTimeMillis());
		sendToNode(channel, DataOutputX.toBytes(r));
	}

	/**
	 * Frames a reply as the 0xCAFE short followed by the payload written through writeIntBytes.
	 * Writing is synchronized on the channel so replies from different threads do not interleave.
	 * Returns false, dropping the frame, when the channel is not writable or any error is thrown;
	 * errors are logged.
	 */
	public boolean sendToNode(Channel channel, byte[] p) {
		try {
			DataOutputX out = new DataOutputX();
			// packet type marker (0xCAFE)
			out.writeShort(0xCAFE);
			out.writeIntBytes(p);
			synchronized (channel) {
				if (channel.isWritable()) {
					BufferUtil.writeFlush(channel,out.toByteArray());
					return true;
				}
			}
		} catch (Throwable e) {
			Logger.println(getClass(), e);
		}
		return false;
	}
}
