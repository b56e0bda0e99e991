/*
 * Runs a daemon thread that repeatedly asks KubernetesAPIHelper for Kubernetes events and handles
 * each one it is given. Every event is sent as a "kube_event" tag log and counted per namespace
 * and reason. It is also sent as an EventPack when its reason is enabled and the NodeNotReady
 * check passes. Warning events whose count is present and below 2 also trigger sending the
 * involved object's manifest. setNodeLabels fills nodeLabelCache, which that check reads, and
 * iterateEventStats reads the counters as deltas since its previous call.
 */
package valvadex.agent.event;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.KubernetesEvent;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.agent.k8s.V1ObjectReferenceSimple;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.io.DataOutputX;
import valvadex.lang.H1;
import valvadex.lang.H2;
import valvadex.lang.pack.EventPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.MapValue;
import valvadex.util.DateUtil;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringKeyLinkedMap.StringKeyLinkedEntry;

public class KubernetesEventListener extends Thread {
	private final static int _10MINSEC = 600;
    private final static String NODE_KUBERNETES_IO_EXCLUDE_FROM_EXTERNAL_LOAD_BALANCERS = "node.kubernetes.io/exclude-from-external-load-balancers";

	private static KubernetesEventListener instance;

	/**
	 * Lazily creates, names and starts the single listener thread; being synchronized keeps
	 * concurrent first calls from starting two threads.
	 */
	public final static synchronized KubernetesEventListener getInstance() {
		if (instance == null) {
			instance = new KubernetesEventListener();
			instance.setName("ValvaDex-Event-Listener");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	private KubernetesEventListener() {
		// Maps node name to label key to the system time the label was recorded, with at most 30
		// labels kept per node.
		nodeLabelCache = new StringKeyLinkedMap<StringKeyLinkedMap<Long>>() {
			@Override
			protected StringKeyLinkedMap<Long> create(String nodename) {
				return new StringKeyLinkedMap<Long>() {
					@Override
					protected Long create(String tag) {
						return DateUtil.systime();
					}
				}.setMax(30);
			}
		};
	}

	@Override
	public void run() {
		// process is called again after each return or failure, with a 100 ms pause between calls,
		// so the thread never ends on its own.
		while (true) {
			try {
				process();
			} catch (Exception e) {
				Logger.println("KubeEventListener67", _10MINSEC, e);
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Logger.println("KubeEventListener74", _10MINSEC, e);
			}
		}
	}

	/**
	 * Counts events by namespace and then by reason; intern creates missing levels on first use,
	 * so no entry needs to exist beforehand.
	 */
	private StringKeyLinkedMap<StringKeyLinkedMap<SimpleCounter>> eventStatsCounter = new StringKeyLinkedMap<StringKeyLinkedMap<SimpleCounter>>() {
		@Override
		protected StringKeyLinkedMap<SimpleCounter> create(final String namespace) {
			return new StringKeyLinkedMap<SimpleCounter>() {
				@Override
				protected SimpleCounter create(String reason) {
					return new SimpleCounter();
				}
			};
		}
	};

	private StringKeyLinkedMap<StringKeyLinkedMap<Long>> nodeLabelCache;
	/**
	 * Keyed by event hashCode and capped at 30000 entries.
	 */
	private IntKeyLinkedMap<KubernetesEvent> eventCache = new IntKeyLinkedMap<KubernetesEvent>().setMax(30000);
	Configure conf = Configure.getInstance();

	private void process() throws Exception {
		SecurityMaster secu = SecurityMaster.getInstance();
		// The first three handlers only print a debug line; the fourth does the per-event work and
		// the fifth sends manifests.
		KubernetesAPIHelper.getInstance().getKubernetesEvents(event -> {
			if (Configure.getInstance().debug) {
				Logger.println("onAdded");
			}
		}, event -> {
			if (Configure.getInstance().debug) {
				Logger.println("onMidified");
			}
		}, event -> {
			if (Configure.getInstance().debug) {
				Logger.println("onDeleted");
			}
		}, new H1<KubernetesEvent>() {
			public void process(KubernetesEvent kubeEvent) throws Exception {
				long now = DateUtil.currentTime();
				// The tag log is sent for every event before any filtering, so filtered events
				// still appear as logs and are still counted by addStats.
				sendEventAsLog(kubeEvent, now);
				if (Configure.getInstance().isEventEnabled(kubeEvent.reason) && isNodeNotReadyUnscheduled(kubeEvent)) {
					Logger.red("sendEventPackTest");
					sendEventPack(kubeEvent, now);
				}
				addStats(kubeEvent);
			}

			// NodeNotReady on a node marked for exclusion is only reported within the configured threshold
			private boolean isNodeNotReadyUnscheduled(KubernetesEvent kubeEvent) {
				if (!"NodeNotReady".equals(kubeEvent.reason)) {
					return true;
				}
				// A node with no recorded exclusion label, or any reason other than NodeNotReady,
				// always passes.
				if (!nodeLabelCache.containsKey(kubeEvent.involvedObject.name)
						|| !nodeLabelCache.get(kubeEvent.involvedObject.name).containsKey(NODE_KUBERNETES_IO_EXCLUDE_FROM_EXTERNAL_LOAD_BALANCERS)) {
					return true;
				}
				long now = DateUtil.systime();
				// Both times come from DateUtil.systime; e.g. label recorded at 1000 with a
				// threshold of 600: at 1500 the age 500 is below 600 and the event is sent, at
				// 1700 the age 700 is not and it is suppressed.
				return now - nodeLabelCache.get(kubeEvent.involvedObject.name).get(NODE_KUBERNETES_IO_EXCLUDE_FROM_EXTERNAL_LOAD_BALANCERS) < Configure.getInstance().node_delete_marked_time_threshold;
			}

			private void addStats(KubernetesEvent kubeEvent) {
				// Events without an involved object or namespace are not counted.
				if(kubeEvent.involvedObject != null && kubeEvent.involvedObject.namespace != null) {
					eventStatsCounter.intern(kubeEvent.involvedObject.namespace).intern(kubeEvent.reason).add();
				}
			}

			private void sendEventPack(KubernetesEvent kubeEvent, long now) throws Exception {
				EventPack p = new EventPack();
				p.pcode = secu.PCODE;
				p.oid = secu.OID;
				p.title = kubeEvent.reason;
				p.level = 20;
				p.time = now;
				p.setUuid();
				p.status = 1;
				p.message = buildMessage(kubeEvent);
				populateAttributes(kubeEvent, new H2<String,String>() {
					@Override
					public void process(String k, String v) throws Exception {
						p.attr.put(k, v);
					}
				});
				
				// Namespaced objects are sent through ProjectNamespaceHelper after registering
				// their namespace; anything else is serialized and sent directly under the agent's
				// oid.
				if (kubeEvent.involvedObject != null) {
					if (kubeEvent.involvedObject.namespace != null) {
						ProjectNamespaceHelper.getInstance().addNamespace(kubeEvent.involvedObject.namespace);
						ProjectNamespaceHelper.getInstance().send(kubeEvent.involvedObject.namespace, p);						
					} else {
						DataPackSender.send(p.oid, p.getPackType(), DataOutputX.toBytes(p));						
					}
				} else {
					DataPackSender.send(p.oid, p.getPackType(), DataOutputX.toBytes(p));					
				}
			}

			// Each value may be null; the handler receives it unchanged.
			private void populateAttributes(KubernetesEvent kubeEvent, H2<String, String> h2) throws Exception {
				if (kubeEvent.involvedObject != null) {
					h2.process("kube_namespace", kubeEvent.involvedObject.namespace);
					h2.process("kube_name", kubeEvent.involvedObject.name);
					h2.process("kube_kind", kubeEvent.involvedObject.kind);
					h2.process("kube_uid", kubeEvent.involvedObject.uid);
					h2.process("kube_field_path", kubeEvent.involvedObject.field_path);
				}
			}

			private void sendEventAsLog(KubernetesEvent kubeEvent, long now) {
				TagCountPack p = new TagCountPack();
				
				p.pcode = secu.PCODE;
				p.oid = secu.OID;
				p.time = now;
				p.category = "kube_event";
				p.putTag("taglog", "1");
				// Tag and field failures are swallowed separately, so the pack is still sent with
				// whatever was filled in.
				try {
					kubeEvent.populateTag(p.tags);
				} catch (Exception e) {
					if (Configure.getInstance().debug) {
						Logger.red("kubernetesEvent=" + kubeEvent);						
					}
				}
				try {
					kubeEvent.populateField(p.fields);
				} catch (Exception e) {
					if (Configure.getInstance().debug) {
						Logger.red("kubernetesEvent=" + kubeEvent);						
					}
				}
				
				if (kubeEvent.involvedObject != null) {
					if (kubeEvent.involvedObject.namespace != null) {
						ProjectNamespaceHelper.getInstance().addNamespace(kubeEvent.involvedObject.namespace);
						ProjectNamespaceHelper.getInstance().send(kubeEvent.involvedObject.namespace, p);						
					} else {
						DataPackSender.send(p.oid, p.getPackType(), DataOutputX.toBytes(p));						
					}
				} else {
					DataPackSender.send(p.oid, p.getPackType(), DataOutputX.toBytes(p));					
				}
			}

			// Produces "kind-name message time", e.g. "Pod-web-1 Back-off restarting" followed by
			// the formatted last_timestamp; the kind-name prefix is omitted when there is no
			// involved object.
			private String buildMessage(KubernetesEvent kubeEvent) {
				StringBuffer sb = new StringBuffer();
				if (kubeEvent.involvedObject != null) {
					sb.append(kubeEvent.involvedObject.kind);
					sb.append("-");
					sb.append(kubeEvent.involvedObject.name);
					sb.append(" ");
				}
				sb.append(kubeEvent.message);
				sb.append(" ");
				sb.append(DateUtil.datetime(kubeEvent.last_timestamp));
				
				return sb.toString();
			}
		}, event -> {
			try {
				String eventUid = event.event_uid;
				// Events without a uid are skipped because the manifest is sent under that uid.
				if (eventUid == null) {
					return;
				}
				// A count of 1 sends the manifest, a count of 5 or a null count does not. Any
				// exception here, including one from a missing involvedObject, is caught and only
				// printed in debug mode.
				boolean isSendToObjectManifest = "Warning".equals(event.type) && event.count != null && event.count < 2;
				if (isSendToObjectManifest) {
					V1ObjectReferenceSimple v1ObjectReference = new V1ObjectReferenceSimple(
							event.involvedObject.kind
							, event.involvedObject.name
							, event.involvedObject.namespace
							, event.involvedObject.uid);
				
					KubernetesAPIHelper.getInstance().sendInvolvedObjectManifest(v1ObjectReference, eventUid);
				}
			} catch (Exception e) {
				if (Configure.getInstance().debug) {
					Logger.println("KubeEventHandler", "SendToObjectManifest:" + e.getMessage());
				}
			}
		});

	}

	/**
	 * Returns false and stores the event the first time its hashCode is seen, and true afterwards;
	 * different events with equal hashes count as duplicates.
	 */
	protected boolean isDuplicated(KubernetesEvent a) {
		final int hash = a.hashCode();
		final boolean isDuplicated = eventCache.containsKey(hash);
		if(!isDuplicated) {
			eventCache.put(hash, a);
		}
		return isDuplicated;
	}

	public void iterateEventStats(H2<String, MapValue> h2) throws Exception {
		Enumeration<StringKeyLinkedEntry<StringKeyLinkedMap<SimpleCounter>>> en = eventStatsCounter.entries();

		while(en.hasMoreElements()) {
			StringKeyLinkedEntry<StringKeyLinkedMap<SimpleCounter>> entry = en.nextElement();
			String namespace = entry.getKey();
			StringKeyLinkedMap<SimpleCounter> stats = entry.getValue();
			
			Enumeration<StringKeyLinkedEntry<SimpleCounter>> staten =  stats.entries();
			MapValue mv = new MapValue();
			while(staten.hasMoreElements()) {
				StringKeyLinkedEntry<SimpleCounter> counteren = staten.nextElement();
				String key = counteren.getKey();
				// diff moves each counter's baseline, so every call reports only events added
				// since the previous call. Reasons with no new events report 0.
				long counter = counteren.getValue().diff();
				mv.put(key, counter);

			}
			// Called once per namespace, including namespaces whose counts are all 0.
			h2.process(namespace, mv);
		}
	}

	public void setNodeLabels(String name, String k) {
		// put replaces any earlier time, so repeated calls for the same label restart the
		// threshold window in isNodeNotReadyUnscheduled.
		nodeLabelCache.intern(name).put(k, new Long(DateUtil.systime()));
	}
}
