/*
 * Runs one daemon worker thread that takes request packs off a queue and answers them. Packs come
 * in through add, are taken in run and passed to process, which accepts only parameter packs and
 * dispatches on the numeric id in handle. Most branches fill the pack and then send its reponse()
 * through DataPackSender. Ids 39 and 48 look up a Kubernetes action by the pack's "cmd" text in
 * the static KUBENETES_ACTIONS table. A throwable from any request is logged and the loop goes on,
 * so one bad request does not stop the thread.
 */
package valvadex.agent.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.control.kube.AllKubeCluster;
import valvadex.agent.control.kube.GetLastLog;
import valvadex.agent.control.kube.IKubeAction;
import valvadex.agent.control.kube.KubeEvents;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.agent.util.HomeUtil;
import valvadex.confbase.core.ConfigManager;
import valvadex.lang.conf.ConfigMake;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.BlobValue;
import valvadex.lang.value.BooleanValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.TextValue;
import valvadex.lang.value.Value;
import valvadex.util.RequestQueue;
import valvadex.util.SortUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

public class ControlHandler extends Thread {

	/**
	 * This table is filled once in the static block below and only read afterwards. The lookups in
	 * ids 39 and 48 check for a missing entry before using it.
	 */
	static StringKeyLinkedMap<IKubeAction> KUBENETES_ACTIONS = new StringKeyLinkedMap<>();

	static {
		KUBENETES_ACTIONS.put("getLastLog", new GetLastLog());
		KUBENETES_ACTIONS.put("all", new AllKubeCluster());
		KUBENETES_ACTIONS.put("service", new AllKubeService());
		KUBENETES_ACTIONS.put("describeServices", new DescribeServices());
		KUBENETES_ACTIONS.put("pod", new AllKubePod());
		KUBENETES_ACTIONS.put("pendingPod", new AllKubePendingPod());
		KUBENETES_ACTIONS.put("ingress", new AllKubeIngess());
		KUBENETES_ACTIONS.put("node", new AllKubeNode());
		KUBENETES_ACTIONS.put("describeNodes", new DescribeNodes());
		KUBENETES_ACTIONS.put("daemonset", new AllKubeDaemonSet());
		KUBENETES_ACTIONS.put("replicaset", new AllKubeReplicaSet());
		KUBENETES_ACTIONS.put("persistentvolumes", new AllKubePersistentVolume());
		KUBENETES_ACTIONS.put("deployments", new AllKubeDeployment());
		KUBENETES_ACTIONS.put("deploymentRolloutHistory", new DeploymentRolloutHistory());
		KUBENETES_ACTIONS.put("events", new KubeEvents());
		KUBENETES_ACTIONS.put("role", new AllKubeRole());
		KUBENETES_ACTIONS.put("roleBinding", new AllKubeRoleBinding());
		KUBENETES_ACTIONS.put("clusterRole", new AllKubeClusterRole());
		KUBENETES_ACTIONS.put("clusterRoleBinding", new AllKubeClusterRoleBinding());
		KUBENETES_ACTIONS.put("pvc", new AllKubePVC());
		KUBENETES_ACTIONS.put("job", new AllKubeJOB());
		KUBENETES_ACTIONS.put("cronJob", new AllKubeCRONJOB());
		KUBENETES_ACTIONS.put("statefulSet", new AllKubeStatefulSet());
		KUBENETES_ACTIONS.put("serviceAccount", new AllKubeServiceAccount());
		KUBENETES_ACTIONS.put("configMap", new AllKubeConfigMap());
		KUBENETES_ACTIONS.put("storageClass", new AllKubeStorageClass());
		KUBENETES_ACTIONS.put("hpa", new AllKubeHpa());
		KUBENETES_ACTIONS.put("namespace", new AllKubeNamespace());
		KUBENETES_ACTIONS.put("CustomResourceDefinition", new AllKubeCustomResourceDefinition());
		KUBENETES_ACTIONS.put("CustomResource", new AllKubeCustomResource());
	}

	/**
	 * This instance is created on the first getInstance call and shared by every caller after
	 * that.
	 */
	private static ControlHandler instance;
	/**
	 * This queue sits between callers of add and the worker loop in run, and is built with a
	 * capacity of 100.
	 */
	private RequestQueue<Pack> queue = new RequestQueue<Pack>(100);

	/**
	 * The method is synchronized so that concurrent first calls create and start only one thread.
	 * The thread is a daemon, so it does not keep the JVM running on its own.
	 */
	public static final synchronized ControlHandler getInstance() {
		if (instance == null) {
			instance = new ControlHandler();
			instance.setDaemon(true);
			instance.setName(ThreadUtil.getName(instance));
			instance.start();
		}
		return instance;
	}

	/**
	 * The caller returns once the pack is queued, and the request is handled later on the worker
	 * thread.
	 */
	public void add(Pack p) {
		queue.put(p);
	}

	@Override
	public void run() {
		// The loop never exits. Catching Throwable rather than Exception also keeps the thread
		// alive after errors such as a failed class load.
		while (true) {
			Pack p = queue.get();
			try {
				process(p);
			} catch (Throwable t) {
				Logger.println("A220", 10, t);
			}
		}
	}

	private void process(Pack p) {
		switch (p.getPackType()) {
		case Pack.PARAM:
			handle((ParamPack) p);
			break;
		// Packs of any other type are logged and dropped, and no response is sent.
		default:
			Logger.println("A221", 10, p);
		}
	}

	/**
	 * An id that has no case is ignored and gets no reply. Where a branch uses try, the failure
	 * message goes into "error" and the reply is still sent.
	 */
	private void handle(ParamPack p) {
		switch (p.id) {
		case 4: { // read agent config
			// This reads the agent config through CmdConfig, not the confbase variant used by id
			// 103.
			MapValue m = CmdConfig.readConfig();
			p.setMapValue(m);
			DataPackSender.sendResponseHide(p.reponse());
		}
			break;
		case 7: { // thread list
			MapValue m = ThreadUtil.getThreadList();
			p.put("thread_list", m);
			DataPackSender.sendResponseHide(p.reponse());
		}
			break;
		case 8: { // thread detail
			long threadId = p.getLong("thread_id");
			MapValue m = ThreadUtil.getThreadDetail(threadId);
			// The detail is stored under the thread id as text, so thread 42 answers under the key
			// "42".
			p.put("" + threadId, m);
			DataPackSender.sendResponseHide(p.reponse());
		}
			break;
		// requests that are only acknowledged
		case 9:
		case 10:
		case 11:
		case 15:
		case 16:
		case 17:
		case 24:
		case 25:
		case 26:
		case 27:
		case 31:
		case 32:
		case 37:
		case 38:
		case 301:
		case 302:
		case 303:
			DataPackSender.sendResponseHide(p.reponse());
			break;
		case 12: { // system properties and environment
			try {
				MapValue m = new MapValue();
				Properties pp = System.getProperties();
				// The keys are sorted for a stable listing. Environment variables are then added
				// to the same map by getSysEnv.
				String[] keys = SortUtil.sort_string(pp.keys(), pp.size());
				for (String key : keys) {
					String value = pp.getProperty(key);
					m.put(key, new TextValue(value));
				}
				getSysEnv(m);
				p.put("env", m);
			} catch (Throwable t) {
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.reponse());
		}
			break;
		case 13: { // run gc
			try {
				Runtime rt = Runtime.getRuntime();
				long total1 = rt.totalMemory();
				// Used memory is total minus free, measured before and after the gc request. For
				// example, a total of 512 MB with 200 MB free gives 312 MB used.
				long used1 = total1 - rt.freeMemory();
				System.gc();
				long total2 = rt.totalMemory();
				long used2 = total2 - rt.freeMemory();
				MapValue m = new MapValue();
				m.put("before-t", total1);
				m.put("before-u", used1);
				m.put("after-t", total2);
				m.put("after-u", used2);
				p.put("gc", m);
			} catch (Throwable t) {
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.reponse());
		}
			break;
		case 14: { // update agent config
			try {
				Configure conf = Configure.getInstance();
				// An empty value in the map removes that key, and a non-empty value adds or
				// updates it. The file is then reloaded so the reply shows the saved state, even
				// when no map was sent.
				MapValue map = (MapValue) p.get("config");
				// save modified
				if (map != null) {
					List<String> removes = new ArrayList<String>();
					List<String> keys = new ArrayList<String>();
					List<String> values = new ArrayList<String>();

					StringEnumer en = map.keys();
					while (en.hasMoreElements()) {
						String key = en.nextString();
						String value = map.getText(key);
						// remove empty
						if (StringUtil.isEmpty(value)) {
							removes.add(key);
						} else { // add or update
							keys.add(key);
							values.add(value);
						}
					}
					ConfigMake.reset(conf.getPropertyFile(), keys, values, removes);
				}
				// read modified conf
				map = ConfigMake.load(conf.getPropertyFile());
				p.put("config", map);
			} catch (Throwable t) {
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.reponse());
		}
			break;
		case 18: { // list trace jar files
			try {
				String[] jarSet = HomeUtil.getTraceJarFiles();
				p.put("files", new ListValue().add(jarSet));
				p.put("ok", new BooleanValue(true));
			} catch (Throwable t) {
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.reponse());
		}
			break;
		// This handles two request shapes. A chunk carries blob "data" and is saved at "pos". A
		// final call carries no data but a nonzero "crc" and a positive "size", and it finishes
		// the file. Anything else is answered with "invalid data".
		case 19: { // upload agent file
			try {
				String file = p.getText("file");
				long pos = p.getLong("pos");
				Value v = p.get("data");
				long size = p.getLong("size");
				int crc = p.getInt("crc");
				if (file != null && v != null && v.getValueType() == Value.BLOB) {
					byte[] data = ((BlobValue) v).value;
					HomeUtil.save(file, pos, data);
					p.put("ok", new BooleanValue(true));
				} else if (crc != 0 && size > 0 && v == null) {
					HomeUtil.done(file, size, crc);
					p.put("ok", new BooleanValue(true));
				} else {
					p.put("error", "invalid data");
				}
			} catch (Throwable t) {
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.reponse());
		}
			break;
		case 20: { // remove agent file
			try {
				String jarName = p.getText("file");
				if (jarName != null) {
					HomeUtil.delete(jarName);
				}
				// The reply reports ok even when no file name was given.
				p.put("ok", new BooleanValue(true));
			} catch (Throwable t) {
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.reponse());
		}
			break;
		case 21: // reset text cache, no response
			// Unlike the other ids, this one sends no response.
			DataTextAgent.getInstance().reset();
			break;
		case 22: { // list log files
			MapValue names = Logger.getLogFiles();
			p.put("files", names);
			DataPackSender.sendResponseHide(p.reponse());
		}
			break;
		case 23: { // read log file
			String file = p.getText("file");
			long endpos = p.getLong("pos");
			long length = p.getLong("length");
			// The read is capped at 8000, so a request for 20000 reads 8000. When the log read
			// returns null, the reply is sent without text.
			length = Math.min(length, 8000);
			Logger.LogData log = Logger.read(file, endpos, length);
			if (log != null) {
				p.put("before", log.before);
				p.put("next", log.next);
				p.put("text", log.text);
			}
			DataPackSender.sendResponseHide(p.reponse());
		}
			break;
		case 39: { // kubernetes control

			String cmd = p.getText("cmd");

			Logger.println("cmd="+cmd);

			// When the cmd is unknown, no action runs and the pack is still replied to as
			// received.
			IKubeAction kact = KUBENETES_ACTIONS.get(cmd);

				if (kact != null) {
					p = kact.process(p);
				}
				if (p != null) {
					Logger.println("p.response="+p.response);
					// When a "namespace" list with entries is present, only its first name is used
					// to route the reply through ProjectNamespaceHelper. The break inside try and
					// catch leaves the switch. Without a namespace, the reply goes out zipped.
					ListValue ns = p.containsKey("namespace") ? p.getList("namespace") : null;
					if (ns != null && ns.size() > 0) {
						try {
							String nsName = ns.getString(0);
							ProjectNamespaceHelper.getInstance().send(nsName, p.reponse());
							break;
						} catch (Exception e) {
							Logger.println("IKubeAction(handleNs)", "cmd=" + cmd + "errorMessage=" + e);
							break;
						}
					} else {
						DataPackSender.sendResponseZipped(p.reponse());
					}
				}
		}
			break;
		case 48: {
			String cmd = p.getText("cmd");

			IKubeAction kact = KUBENETES_ACTIONS.get(cmd);
			if (kact != null) {
				p = kact.process(p);
			} else {
				// An unknown cmd falls back to the CustomResource action. Its return value is not
				// assigned, so the pack sent is the one that action was given.
				IKubeAction allKubeCustomResource = KUBENETES_ACTIONS.get("CustomResource");
				allKubeCustomResource.process(p);
			}
			if (p != null) {
				DataPackSender.sendResponseHide(p.reponse());
			}
		}
			break;
		case 103: { // read confbase config

			// config_id is read before clear, because clear empties the pack. An empty id reads
			// the confbase file, and any other id reads that config through ConfigManager.
			String config_id = p.getText("config_id");
			p.clear();
			if (StringUtil.isEmpty(config_id)) {
				MapValue m = CmdConfig4ConfBase.readConfig();
				p.setMapValue(m);
			} else {
				MapValue m = ConfigManager.getInstance().readConfig(config_id);
				p.setMapValue(m);
			}

			DataPackSender.sendResponseHide(p.reponse());
		}
			break;
		// This follows the same remove-or-update rules as id 14, but config_id picks the target
		// file. An empty id means the confbase property file, and any other id means
		// ConfigManager's file for that id.
		case 104: { // update confbase config
			
			try {
				valvadex.confbase.Configure conf = valvadex.confbase.Configure.getInstance();
				String config_id = p.getText("config_id");
				MapValue map = (MapValue) p.get("config");
				// save modified
				if (map != null) {
					List<String> removes = new ArrayList<String>();
					List<String> keys = new ArrayList<String>();
					List<String> values = new ArrayList<String>();

					StringEnumer en = map.keys();
					while (en.hasMoreElements()) {
						String key = en.nextString();
						String value = map.getText(key);
						// remove empty
						if (StringUtil.isEmpty(value)) {
							removes.add(key);
						} else { // add or update
							keys.add(key);
							values.add(value);
						}
					}
					if (StringUtil.isEmpty(config_id)) {
						ConfigMake.reset(conf.getPropertyFile(), keys, values, removes);
					} else {
						ConfigMake.reset(ConfigManager.getPropertyFile(config_id), keys, values, removes);
					}
				}
				// read modified conf
				if (StringUtil.isEmpty(config_id)) {
					map = ConfigMake.load(conf.getPropertyFile());
				} else {
					map = ConfigMake.load(ConfigManager.getPropertyFile(config_id));
				}
				p.put("config", map);
			} catch (Throwable t) {
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.reponse());
		}
			break;
		}
	}

	private void getSysEnv(MapValue m) {
		try {
			Map<String, String> env = System.getenv();
			String[] keys = SortUtil.sort_string(env.keySet().iterator(), env.size());
			for (String key : keys) {
				String value = env.get(key);
				// The prefix keeps environment entries apart from system properties in the shared
				// map. For example, PATH is stored as "(env) PATH". Errors here are ignored, so
				// the properties are still sent.
				m.put("(env) " + key, new TextValue(value));
			}
		} catch (Throwable e) {
		}
	}

}
