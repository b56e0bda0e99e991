package valvadex.agent.util;
import com.google.gson.reflect.TypeToken;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.ApiResponse;
import io.kubernetes.client.openapi.apis.AppsV1Api;
import io.kubernetes.client.openapi.apis.AutoscalingV1Api;
import io.kubernetes.client.openapi.apis.AutoscalingV2Api;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.apis.StorageV1Api;
import io.kubernetes.client.openapi.models.V1ContainerStatus;
import io.kubernetes.client.openapi.models.V1Deployment;
import io.kubernetes.client.openapi.models.V1DeploymentList;
import io.kubernetes.client.openapi.models.V1HorizontalPodAutoscaler;
import io.kubernetes.client.openapi.models.V1HorizontalPodAutoscalerList;
import io.kubernetes.client.openapi.models.V1Namespace;
import io.kubernetes.client.openapi.models.V1NamespaceList;
import io.kubernetes.client.openapi.models.V1OwnerReference;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodList;
import io.kubernetes.client.openapi.models.V2HorizontalPodAutoscaler;
import io.kubernetes.client.openapi.models.V2HorizontalPodAutoscalerList;
import io.kubernetes.client.openapi.models.V2MetricSpec;
import io.kubernetes.client.openapi.models.V2MetricStatus;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.PodStat;
import valvadex.agent.data.ContainerStat;
import valvadex.agent.data.Hpa;
import valvadex.agent.k8s.V1ContainerStatusSimple;
import valvadex.agent.k8s.V1OwnerReferenceSimple;
import valvadex.agent.k8s.V1PodSimple;
import valvadex.agent.k8s.V1PodStatusSimple;
import valvadex.lang.H1;
import valvadex.lang.H2;
import valvadex.lang.H3;
import valvadex.lang.H4;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.org.json.JSONException;
import valvadex.org.json.JSONObject;
import valvadex.util.DateUtil;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class KubernetesAPIHelper extends Thread {
	/**
	 * Reading a key that is missing through intern creates an empty ContainerStat.
	 */
	public StringKeyLinkedMap<ContainerStat> containerStat = new StringKeyLinkedMap<ContainerStat>() {
		@Override
		protected ContainerStat create(String key) {
			return new ContainerStat();
		}
	};
	private ApiClient globalClient;
	private MapValue podReplicasetLookup;
	private MapValue podReplicationcontrollerLookup;
	private MapValue podJobLookup;
	private MapValue coNsLookup;
	/**
	 * Reading a key that is missing through intern creates it with a value of 0.
	 */
	private StringKeyLinkedMap<Value> perfCache = new StringKeyLinkedMap<Value>() {
		@Override
		protected Value create(String key) {
			return new DecimalValue(0);
		}
	};

	private MapValue getAllConfigMap(String fieldSelector, String labelSelector) {
		CoreV1Api api = new CoreV1Api(globalClient);
		try {
			ListValue items = new ListValue();
			String _continue = null;
			do {
				Call call = api.listConfigMapForAllNamespacesCall(null, _continue, fieldSelector, labelSelector, null,
						null, null, null, null, null, null);

				ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {
				}.getType());
				try {
					// Defaults to utf8 unless a Content-Type header has a charset parameter. If
					// several headers carry one, the last one wins.
					String encoding = "utf8";
					List<String> contentTypes = resp.getHeaders().get("Content-Type");
					for (String contentType : contentTypes) {
						String[] tokens = StringUtil.split(contentType, ";");
						if (tokens.length > 1) {
							String[] encodingTokens = StringUtil.split(tokens[1], "=");
							if (encodingTokens.length == 2) {
								if (encodingTokens[0].toLowerCase().equals("charset")) {
									encoding = encodingTokens[1];
								}
							}
						}
					}
					// Decodes the raw bytes with the chosen charset. An unknown charset name
					// throws UnsupportedEncodingException, which is logged below.
					JSONObject jsonResp = new JSONObject(new String(resp.getData(), encoding));
					ListValue itemsThistime = toMap(jsonResp).getList("items");
					if (itemsThistime != null) {
						items.addAll(itemsThistime);
					}
					// The server's continue token is taken from metadata and passed to the next
					// call, so pages are fetched until the token is empty.
					if (jsonResp.has("metadata")) {
						JSONObject metadata = jsonResp.getJSONObject("metadata");
						if (metadata.has("continue")) {
							_continue = metadata.getString("continue");
						}
					}
				} catch (JSONException e) {
					Logger.println("KubernetesAPIHelper", e);
				} catch (UnsupportedEncodingException e) {
					Logger.println("KubernetesAPIHelper", e);
				}
			} while (!StringUtil.isEmpty(_continue));
			MapValue ret = new MapValue();
			ret.put("configMap", items);
			return ret;
		} catch (ApiException e) {
			ExceptionUtil.printStack(e);
			return new MapValue();
		}
	}

	/**
	 * Each namespace selector from the pack runs its own listing. All of them use the same label
	 * selector, and each result is merged into p.
	 */
	public void populateStorageClass(ParamPack p) {
		for (String fieldSelector : getNamespaceSelector(p)) {
			populateAllKeys(p, getAllStorageClass(fieldSelector, getLabelSelector(p)));
		}
	}

	private MapValue getAllStorageClass(String fieldSelector, String labelSelector) {
		StorageV1Api api = new StorageV1Api(globalClient);
		try {
			ListValue items = new ListValue();
			String _continue = null;
			do {
				Call call = api.listStorageClassCall(null, null, _continue, fieldSelector, labelSelector, null, null,
						null, null, null, null);

				ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {
				}.getType());
				try {
					// Uses the same charset choice as the config map listing: utf8 unless a
					// Content-Type charset parameter says otherwise.
					String encoding = "utf8";
					List<String> contentTypes = resp.getHeaders().get("Content-Type");
					for (String contentType : contentTypes) {
						String[] tokens = StringUtil.split(contentType, ";");
						if (tokens.length > 1) {
							String[] encodingTokens = StringUtil.split(tokens[1], "=");
							if (encodingTokens.length == 2) {
								if (encodingTokens[0].toLowerCase().equals("charset")) {
									encoding = encodingTokens[1];
								}
							}
						}
					}
					JSONObject jsonResp = new JSONObject(new String(resp.getData(), encoding));
					ListValue itemsThistime = toMap(jsonResp).getList("items");
					if (itemsThistime != null) {
						items.addAll(itemsThistime);
					}
					// Follows the continue token page by page and gathers every storage class into
					// one list.
					if (jsonResp.has("metadata")) {
						JSONObject metadata = jsonResp.getJSONObject("metadata");
						if (metadata.has("continue")) {
							_continue = metadata.getString("continue");
						}
					}
				} catch (JSONException e) {
					Logger.println("KubernetesAPIHelper", e);
				} catch (UnsupportedEncodingException e) {
					Logger.println("KubernetesAPIHelper", e);
				}
			} while (!StringUtil.isEmpty(_continue));
			MapValue ret = new MapValue();
			ret.put("storageClass", items);
			return ret;
		} catch (ApiException e) {
			ExceptionUtil.printStack(e);
			return new MapValue();
		}
	}

	public void getKubernetesLogs(H4<String, StringKeyLinkedMap<String>, String, Long> h4) throws Exception {
		CoreV1Api api = new CoreV1Api(globalClient);
		try {
			while (true) {
				// last fetch time per container; a new container starts 10 seconds back
				StringKeyLinkedMap<Long> lastSecondsMap = new StringKeyLinkedMap<Long>() {
					@Override
					protected Long create(String key) {
						return DateUtil.currentTime() - 10000L;
					}
				}.setMax(1000);
				// After 100 passes of about one second each, the outer loop builds a new
				// lastSecondsMap. Every container then starts again at 10 seconds back.
				for (int rate= 0; rate< 100; rate++) {
					
					final StringKeyLinkedMap<Call> containerLogRequestMap = new StringKeyLinkedMap<Call>();

					final StringKeyLinkedMap<StringKeyLinkedMap<String>> containerAttr = new StringKeyLinkedMap<StringKeyLinkedMap<String>>() {
						@Override
						protected StringKeyLinkedMap<String> create(String key) {
							return new StringKeyLinkedMap<String>();
						}
					};
					getPodEx(null, null, new H1<V1PodList>() {

						@Override
						public void process(V1PodList podList) throws Exception {
							for (V1Pod pod : podList.getItems()) {
								final String podname = pod.getMetadata().getName();
								final String namespace = pod.getMetadata().getNamespace();
								if (pod == null || pod.getStatus() == null || pod.getStatus().getContainerStatuses() == null) {
									continue;
								}
								for (V1ContainerStatus co : pod.getStatus().getContainerStatuses()) {
									String containerId = parseContainerId(co.getContainerID());
									if (containerId == null || containerId.length() < 1) {
										continue;
									}
									// Only one log request is built per container in each pass,
									// even if the same container id shows up in more than one pod
									// entry.
									if (containerLogRequestMap.containsKey(containerId)) {
										continue;
									}
									long now = DateUtil.currentTime();
									// Whole seconds since this container's last fetch, used as the
									// log window. A container seen for the first time starts 10000
									// ms back, so it gets 10 seconds, and a fetch 2500 ms after
									// the last one gets 2. Under one second, the container is
									// skipped this pass.
									int lastSeconds = (int) ((now - lastSecondsMap.intern(containerId)) / 1000);
									if (lastSeconds < 1) {
										continue;
									}
									Call call = api.readNamespacedPodLogCall(podname, namespace, containerId, null,
											null, null, null, null, lastSeconds, null, null, null);
									// The fetch time is stored when the request is built, not
									// after it runs. The next window for this container starts
									// from here.
									lastSecondsMap.put(containerId, now);
									containerLogRequestMap.put(containerId, call);
									StringKeyLinkedMap<String> attr = containerAttr.intern(containerId);
									attr.put("podname", podname);
									attr.put("containerid", containerId);
									if (pod.getMetadata() != null && pod.getMetadata().getOwnerReferences() != null) {
										// If a pod has several owner references, the last one
										// overwrites the earlier ones.
										for (V1OwnerReference ref : pod.getMetadata().getOwnerReferences()) {
											attr.put("owner_kind", ref.getKind());
											attr.put("owner_name", ref.getName());
											attr.put("owner_id", ref.getUid());
										}
										// The namespace attribute is set only inside this
										// owner-reference branch.
										attr.put("namespace", pod.getMetadata().getNamespace());
									}
								}
							}
						}
					});
					for (String containerId : containerLogRequestMap.keyArray()) {
						StringKeyLinkedMap<String> attr = containerAttr.intern(containerId);
						// Every line from this response gets the same timestamp, taken before the
						// request runs, not the time of each line.
						long now = DateUtil.currentTime();
						Call call = containerLogRequestMap.get(containerId);
						Response r = call.execute();
						if (r != null) {
							// The whole log body is read into memory, then split on newlines. Each
							// line is handed to h4 on its own.
							String lines = r.body().string();
							for (String line : StringUtil.split(lines, "\n")) {
								h4.process(attr.get("namespace"), attr, line, now);
							}
						}
					}
					Thread.sleep(1000);
				}
			}
		} catch (ApiException e) {
			ExceptionUtil.printStack(e);
		}
	}

	private static String parseContainerId(String id) {
		if (id != null && id.contains("://")) {
			return StringUtil.split(id, "://")[1];
		} else {
			return id;
		}
	}

	public void listNamespaces(H1<V1Namespace> h1) throws Exception {
		CoreV1Api api = new CoreV1Api(globalClient);
		try {
			V1NamespaceList r = api.listNamespace(null, null, null, null, null, null, null, null, null, null);
			for (V1Namespace a : r.getItems()) {
				h1.process(a);
			}
		} catch (ApiException e) {
			ExceptionUtil.printStack(e);
		}
	}

	public void listDeployments(H1<V1Deployment> h1) throws Exception {
		AppsV1Api api = new AppsV1Api(globalClient);
		try {
			V1DeploymentList r = api.listDeploymentForAllNamespaces(null, null, null, null, null, null, null, null,
					null, null);
			for (V1Deployment d : r.getItems()) {
				h1.process(d);
			}
		} catch (ApiException e) {
			ExceptionUtil.printStack(e);
		}
	}

	/**
	 * Builds new lookup maps from scratch, then assigns them at the end. Readers see either the
	 * old set or the new set, never a partly filled one.
	 */
	public void updatePodMetadata(List<V1PodSimple> pods) {
		MapValue newCoNsLookup = new MapValue();
		MapValue newPodReplicasetLookup = new MapValue();
		MapValue newPodReplicationControllerLookup = new MapValue();
		MapValue newPodJobLookup = new MapValue();

		// Lookups are keyed by pod name only, so two pods with the same name in different
		// namespaces overwrite each other.
		for (V1PodSimple pod : pods) {
			String namespace = pod.getMetadata().getNamespace();
			String name = pod.getMetadata().getName();
			if (pod.getMetadata().getOwnerReferences() != null) {
				for (V1OwnerReferenceSimple ownerRef : pod.getMetadata().getOwnerReferences()) {
					String kind = ownerRef.getKind();
					if ("ReplicaSet".equals(kind)) {
						newPodReplicasetLookup.put(name, ownerRef.getName());
					}
					if ("ReplicationController".equals(kind)) {
						newPodReplicationControllerLookup.put(name, ownerRef.getName());
					}
					if ("Job".equals(kind)) {
						newPodJobLookup.put(name, ownerRef.getName());
					}
				}
			}
			if (pod.getStatus() != null) {
				V1PodStatusSimple status = pod.getStatus();

				if (status.getContainerStatuses() != null) {
					for (V1ContainerStatusSimple cstatus : status.getContainerStatuses()) {
						String containerId = parseContainerId(cstatus.getContainerID());
						// Maps each container id, with its runtime prefix removed, to its pod's
						// namespace.
						newCoNsLookup.put(containerId, namespace);
					}
				}
			}
		}
		this.podReplicasetLookup = newPodReplicasetLookup;
		this.podReplicationcontrollerLookup = newPodReplicationControllerLookup;
		this.coNsLookup = newCoNsLookup;
		this.podJobLookup = newPodJobLookup;
	}

	public void setNamespacedContainerStat(StringKeyLinkedMap<ContainerStat> containerStat) {
		this.containerStat = containerStat;
	}

	public void searchPerfValues(String prefix, H2<String, Value> h2) throws Exception {
		// Sends every cached key that starts with the prefix, skipping null values.
		for (String k : perfCache.keyArray()) {
			if (k.startsWith(prefix)) {
				Value v = perfCache.get(k);
				if (v != null) {
					h2.process(k, v);
				}
			}
		}
	}

	private StringKeyLinkedMap<StringKeyLinkedMap<NodeContainerInfo>> namespacePodLookup = new StringKeyLinkedMap<StringKeyLinkedMap<NodeContainerInfo>>() {
		@Override
		protected StringKeyLinkedMap<NodeContainerInfo> create(String namespace) {
			return new StringKeyLinkedMap<NodeContainerInfo>();
		}
	};

	public NodeContainerInfo getNodeContainerByPodName(String podname, String namespace) {
		// intern adds an empty map for a namespace it has not seen. An unknown pod or namespace
		// returns null rather than throwing.
		return namespacePodLookup.intern(namespace).get(podname);
	}

	private StringKeyLinkedMap<PodStat> podStat;

	public void iteratePodPerfValues(H3<String, MapValue, MapValue> h3) throws Exception {
		// podStat stays null until setNamespacedPodStat is called. Until then nothing is reported.
		if (podStat == null) {
			return;
		}
		Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<PodStat>> iter = podStat.entries();
		while (iter.hasMoreElements()) {
			StringKeyLinkedMap.StringKeyLinkedEntry<PodStat> en = iter.nextElement();
			PodStat ps = en.getValue();
			MapValue f = ps.getTags();
			MapValue v = ps.getFields();
			h3.process(ps.getProject(), f, v);
		}
	}

	public void setNamespacedPodStat(StringKeyLinkedMap<PodStat> podStat) {
		this.podStat = podStat;
	}

	private StringKeyLinkedMap<NodeStat> nodeStats;

	public void iterateNodePerfValues(H3<String, MapValue, MapValue> h3, H4<String, String, MapValue, MapValue> h4)
			throws Exception {
		// nodeStats stays null until setNodeStat is called. Until then nothing is reported.
		if (nodeStats == null) {
			return;
		}
		Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<NodeStat>> iter = nodeStats.entries();
		while (iter.hasMoreElements()) {
			StringKeyLinkedMap.StringKeyLinkedEntry<NodeStat> en = iter.nextElement();
			NodeStat ps = en.getValue();
			MapValue[] tagNfield = ps.getTagNField();
			// getTagNField returns the tags at index 0 and the fields at index 1.
			h3.process(ps.name, tagNfield[0], tagNfield[1]);
			if (Configure.getInstance().debug)
				Logger.println("Send ClusterProject/nodeName=" + ps.name);
		}
	}

	public void setNodeStat(StringKeyLinkedMap<NodeStat> nodeStats) {
		this.nodeStats = nodeStats;
	}

	private StringKeyLinkedMap<ListValue> nodeRelevantNamespaceListMap;

	public StringKeyLinkedMap<ListValue> getNodeRelevantNamespaceListMap() {
		return nodeRelevantNamespaceListMap;
	}

	public void setNodeRelevantNamespaceListMap(StringKeyLinkedMap<ListValue> nodeRelevantNamespaceListMap) {
		this.nodeRelevantNamespaceListMap = nodeRelevantNamespaceListMap;
	}

	private boolean isHpaV1only;
	/**
	 * Starts with autoscaling/v2. Any ApiException switches to autoscaling/v1 for the rest of this
	 * object's life. The pass that failed reports no HPAs.
	 */
	public void iterateHpa(H3<String, String, Hpa> h3) throws Exception {
		try {
		if (isHpaV1only) {
			iterateHpaV1(h3);
		} else {
			iterateHpaV2(h3);
		}
		} catch(ApiException e) {
			// from now on use autoscaling/v1 only
			isHpaV1only = true;
		}
	}
	private void iterateHpaV1(H3<String, String, Hpa> h3) throws Exception {
		AutoscalingV1Api api = new AutoscalingV1Api(globalClient);
		V1HorizontalPodAutoscalerList r = api.listHorizontalPodAutoscalerForAllNamespaces(null, null, null, null, null,
				null, null, null, null, null);
		for (V1HorizontalPodAutoscaler a : r.getItems()) {
			Hpa hpa = new Hpa();
			hpa.namespace = a.getMetadata().getNamespace();
			hpa.name = a.getMetadata().getName();
			if (a.getMetadata() != null && a.getMetadata().getOwnerReferences() != null) {
				// When an HPA has several owner references, the last one wins.
				for (V1OwnerReference ref : a.getMetadata().getOwnerReferences()) {
					hpa.owner_kind = ref.getKind();
					hpa.owner_name = ref.getName();
					hpa.owner_id = ref.getUid();
				}
			}

			Configure conf = Configure.getInstance();
			if (a.getStatus() != null) {
				// The current CPU utilization is recorded only when hpa_metric_enabled is on and
				// the server reports a value.
				if (conf.hpa_metric_enabled) {
					if (a.getStatus().getCurrentCPUUtilizationPercentage() != null) {
						hpa.addPodMetric("cpu_avg",
								Double.toString(a.getStatus().getCurrentCPUUtilizationPercentage().doubleValue()));
					}
				}
				hpa.currentReplicas = a.getStatus().getCurrentReplicas();
				hpa.desiredReplicas = a.getStatus().getDesiredReplicas();
				if (a.getStatus().getLastScaleTime() != null)
					hpa.lastScaleTime = a.getStatus().getLastScaleTime().toEpochSecond() * 1000;
				hpa.observedGeneration = a.getStatus().getObservedGeneration();
			}
			if (a.getSpec() != null) {
				hpa.maxReplicas = a.getSpec().getMaxReplicas();
				hpa.minReplicas = a.getSpec().getMinReplicas();
				if (conf.hpa_metric_enabled) {
					if (a.getSpec().getTargetCPUUtilizationPercentage() != null) {
						hpa.setResourceMetric("cpu", a.getSpec().getTargetCPUUtilizationPercentage());
					}
				}
			}
			h3.process(hpa.namespace, hpa.name, hpa);
		}
	}

	public void iterateHpaV2(H3<String, String, Hpa> h3) throws Exception {
		AutoscalingV2Api api = new AutoscalingV2Api(globalClient);
		V2HorizontalPodAutoscalerList r = api.listHorizontalPodAutoscalerForAllNamespaces(null, null, null, null, null,
				null, null, null, null, null);
		for (V2HorizontalPodAutoscaler a : r.getItems()) {
			Hpa hpa = new Hpa();
			hpa.namespace = a.getMetadata().getNamespace();
			hpa.name = a.getMetadata().getName();
			if (a.getMetadata() != null && a.getMetadata().getOwnerReferences() != null) {
				for (V1OwnerReference ref : a.getMetadata().getOwnerReferences()) {
					hpa.owner_kind = ref.getKind();
					hpa.owner_name = ref.getName();
					hpa.owner_id = ref.getUid();
				}
			}

			Configure conf = Configure.getInstance();
			if (a.getStatus() != null) {
				if (conf.hpa_metric_enabled) {
					if (a.getStatus().getCurrentMetrics() != null) {
						for (V2MetricStatus m : a.getStatus().getCurrentMetrics()) {
							// A pods-type current metric is recorded only when it has a name and a
							// numeric average value.
							if (m.getPods() != null && m.getPods().getMetric().getName() != null) {
								if (m.getPods().getCurrent().getAverageValue() != null
										&& m.getPods().getCurrent().getAverageValue().getNumber() != null)
									hpa.addPodMetric(m.getPods().getMetric().getName(),
											m.getPods().getCurrent().getAverageValue().getNumber().toString());
							}
							// A resource-type current metric is recorded as an average value, and
							// its average utilization is stored as the resource metric.
							if (m.getResource() != null && m.getResource().getName() != null) {
								if (m.getResource().getCurrent().getAverageValue() != null && m.getResource().getCurrent().getAverageValue().getNumber()!=null) {
									hpa.addPodMetric(m.getResource().getName(),
											m.getResource().getCurrent().getAverageValue().getNumber().toString());
									hpa.setResourceMetric(m.getResource().getName(),
											m.getResource().getCurrent().getAverageUtilization());
								}
							}
						}
					}
				}
				// Replica counts and generation are copied whenever a status exists, whatever
				// hpa_metric_enabled is set to.
				hpa.currentReplicas = a.getStatus().getCurrentReplicas();
				hpa.desiredReplicas = a.getStatus().getDesiredReplicas();
				if (a.getStatus().getLastScaleTime() != null)
					hpa.lastScaleTime = a.getStatus().getLastScaleTime().toEpochSecond() * 1000;
				hpa.observedGeneration = a.getStatus().getObservedGeneration();
			}
			if (a.getSpec() != null) {
				hpa.maxReplicas = a.getSpec().getMaxReplicas();
				hpa.minReplicas = a.getSpec().getMinReplicas();
				if (conf.hpa_metric_enabled) {
					if (a.getSpec().getMetrics() != null) {
						// Target metrics are read only when hpa_metric_enabled is on. Pods targets
						// are recorded as text, and external targets as float average and value.
						for (V2MetricSpec m : a.getSpec().getMetrics()) {
							if (m.getPods() != null) {
								hpa.addPodMetric(m.getPods().getMetric().getName(),
										m.getPods().getTarget().getAverageValue().toString());
							}
							if (m.getExternal() != null) {
								hpa.addExternalMetric(m.getExternal().getMetric().getName(),
										m.getExternal().getTarget().getAverageValue().getNumber().floatValue(),
										m.getExternal().getTarget().getValue().getNumber().floatValue());
								if (m.getResource() != null) {
									hpa.setResourceMetric(m.getResource().getName(),
											m.getResource().getTarget().getAverageUtilization());
								}
							}
						}
					}
				}
			}
			// Each HPA is handed over keyed by namespace and name.
			h3.process(hpa.namespace, hpa.name, hpa);
		}
	}
	/**
	 * Runs one HPA listing per namespace selector with the shared label selector, and merges each
	 * result into p.
	 */
	public void populateHpa(ParamPack p) {
		for (String fieldSelector : getNamespaceSelector(p)) {
			populateAllKeys(p, getAllHpa(fieldSelector, getLabelSelector(p)));
		}
	}
}
