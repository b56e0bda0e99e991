package valvadex.agent.util;
import com.google.gson.reflect.TypeToken;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.ApiResponse;
import io.kubernetes.client.openapi.apis.AppsV1Api;
import io.kubernetes.client.openapi.apis.BatchV1Api;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.apis.NetworkingV1Api;
import io.kubernetes.client.openapi.models.CoreV1Event;
import io.kubernetes.client.openapi.models.CoreV1EventList;
import io.kubernetes.client.openapi.models.CoreV1EventSeries;
import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1Node;
import io.kubernetes.client.openapi.models.V1NodeList;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodList;
import io.kubernetes.client.openapi.models.V1Service;
import io.kubernetes.client.openapi.models.V1ServiceList;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.List;

import okhttp3.Call;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.agent.k8s.V1ObjectReferenceSimple;
import valvadex.confbase.core.ConfigManager;
import valvadex.io.DataOutputX;
import valvadex.lang.H1;
import valvadex.lang.pack.StatGeneralPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.org.json.JSONException;
import valvadex.org.json.JSONObject;
import valvadex.util.DateUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringList;
import valvadex.util.StringUtil;

public class KubernetesAPIHelper extends Thread {
	/**
	 * Cache keyed by pod uid. create() supplies an empty V1Pod for a missing key, so readers may
	 * see pods with no fields set.
	 */
	private static final StringKeyLinkedMap<V1Pod> allPodByWatch = new StringKeyLinkedMap<V1Pod>() {
		protected V1Pod create(String podUid) {
			return new V1Pod();
		}
	};

	private ApiClient globalClient;

	private MapValue getIngress(String fieldSelector, String labelSelector) {
		NetworkingV1Api api = new NetworkingV1Api(this.globalClient);

		try {
			Call call = api.listIngressForAllNamespacesCall(null, null, fieldSelector, labelSelector,
					null, null, null, null, null, null, null);
			ApiResponse<byte[]> resp = api.getApiClient().execute(call, (new TypeToken<byte[]>() {
			}).getType());

			try {
				String encoding = "utf8";
				List<String> contentTypes = resp.getHeaders().get("Content-Type");

				// The charset comes from the last Content-Type value that has a charset=name
				// parameter; otherwise "utf8" is used. For example, "application/json;
				// charset=UTF-8" gives "UTF-8". An empty list keeps "utf8", but a missing header
				// yields a null list.
				for (String contentType : contentTypes) {
					String[] tokens = StringUtil.split(contentType, ";");
					if (tokens.length > 1) {
						String[] encodingTokens = StringUtil.split(tokens[1], "=");
						if (encodingTokens.length == 2 && encodingTokens[0].toLowerCase().equals("charset")) {
							encoding = encodingTokens[1];
						}
					}
				}

				// An unknown charset name throws UnsupportedEncodingException, and the method then
				// returns an empty MapValue just as it does on API or JSON failure.
				JSONObject jsonResp = new JSONObject(new String(resp.getData(), encoding));

				MapValue ret = new MapValue();
				ret.put("ingress", this.toMap(jsonResp).getList("items"));
				return ret;
			} catch (JSONException e) {
				Logger.println("KubernetesAPIHelper", e);
			} catch (UnsupportedEncodingException e) {
				Logger.println("KubernetesAPIHelper", e);
			}
		} catch (ApiException e) {
			ExceptionUtil.printStack(e);
		}

		// Every failure path returns an empty map, so getAllResources merges it as a no-op instead
		// of failing.
		return new MapValue();
	}

	/**
	 * The four results are merged into one map with putAll. If two getters used the same key, the
	 * later call would overwrite the earlier one.
	 */
	public MapValue getAllResources() {
		MapValue ret = new MapValue();
		ret.putAll(this.getService(null, null));
		ret.putAll(this.getNode(null, null));
		ret.putAll(this.getPod(null, null));
		ret.putAll(this.getIngress(null, null));
		return ret;
	}

	public MapValue getPodsByNodeName(String nodename) {
		return this.getPod("spec.nodeName=" + nodename, null);
	}

	/**
	 * Iterates the watch-fed cache through getInstance() rather than this instance, and does no
	 * API call.
	 */
	public void listPodsFromCache(H1<V1Pod> h1) throws Exception {
		StringKeyLinkedMap<V1Pod> allPodCache = getInstance().getAllPod();
		Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<V1Pod>> podEntries = allPodCache.entries();
		while (podEntries.hasMoreElements()) {
			StringKeyLinkedMap.StringKeyLinkedEntry<V1Pod> podStringKeyLinkedEntry = podEntries.nextElement();
			V1Pod pod = podStringKeyLinkedEntry.getValue();
			// Each pod is isolated, so one failing callback does not stop the iteration over the
			// watch cache.
			try {
				h1.process(pod);
			} catch (Throwable thr) {
				Logger.println(getClass(), thr);
			}
		}
	}

	public StringKeyLinkedMap<V1Pod> getAllPod() {
		return allPodByWatch;
	}

	public void listPods(final H1<V1Pod> h1) throws Exception {
		CoreV1Api api = new CoreV1Api(this.globalClient);
		try {
			boolean next = true;
			String querycontinue = null;
			Integer limitThisTime = Configure.getInstance().pod_query_limit;
			// Pages with the continue token, capped at getMaxKubeQuery() requests. If the cap is
			// reached, the remaining pods are not listed. A null page does not change
			// querycontinue, so the next round repeats the same request.
			for (int i = 0; next && i < Configure.getInstance().getMaxKubeQuery(); i++) {
				V1PodList v1podList = api.listPodForAllNamespaces(null, querycontinue, null, null,
						limitThisTime, null, null, null, null, null);
				if (v1podList == null) {
					continue;
				}

				if (v1podList.getMetadata() != null) {
					querycontinue = v1podList.getMetadata().getContinue();
					next = StringUtil.isNotEmpty(querycontinue);
				} else {
					next = false;
				}
				// A failing callback stops processing of the rest of the current page only; the
				// next page is still fetched.
				try {
					for (V1Pod pod : v1podList.getItems()) {
						h1.process(pod);
					}
				} catch (Throwable thr) {
					Logger.println(getClass(), thr);
				}
			}
		} catch (ApiException e) {
			ExceptionUtil.printStack(e);
		}

	}

	public void listNodes(final H1<V1Node> h1) throws Exception {
		CoreV1Api api = new CoreV1Api(this.globalClient);
		try {
			V1NodeList v1nodeList = api.listNode(null, null, null, null, null, null, null, null, null, null);
			if (v1nodeList == null) {
				return;
			}

			for (V1Node node : v1nodeList.getItems()) {
				try {
					h1.process(node);
				} catch (Throwable thr) {
					Logger.println(getClass(), thr);
				}
			}
		} catch (ApiException e) {
			ExceptionUtil.printStack(e);
		}

	}

	public void listServices(final H1<V1Service> h1) throws Exception {
		CoreV1Api api = new CoreV1Api(this.globalClient);
		try {
			V1ServiceList v1serviceList = api.listServiceForAllNamespaces(null, null, null, null, null, null, null,
					null, null, null);
			if (v1serviceList == null) {
				return;
			}

			// Unlike listPods and listNodes, a callback failure here is not caught per item. It
			// aborts the loop and propagates to the caller, because only ApiException is caught.
			for (V1Service service : v1serviceList.getItems()) {
				h1.process(service);
			}
		} catch (ApiException e) {
			ExceptionUtil.printStack(e);
		}

	}

	/**
	 * Looks the pod up by name across all namespaces with limit 1, so only one of several
	 * same-named pods in different namespaces is read. The result maps container name to its log
	 * tail. An ApiException from any container stops the loop, and the logs collected so far are
	 * returned.
	 */
	public MapValue getPodLastLog(String podname, int tailLines, Integer sinceSeconds) {
		MapValue lastLogs = new MapValue();
		CoreV1Api api = new CoreV1Api(this.globalClient);
		try {
			// The field selector restricts the list to exact matches on metadata.name.
			V1PodList pods = api.listPodForAllNamespaces(null, null, "metadata.name=" + podname, null, 1, null, null, null, null, null);
			if (pods != null) {
				for (V1Pod pod : pods.getItems()) {
					for (V1Container co : pod.getSpec().getContainers()) {
						String log = api.readNamespacedPodLog(podname, pod.getMetadata().getNamespace(), co.getName(), null, null, null, null, null, sinceSeconds, tailLines, null);
						lastLogs.put(co.getName(), log);
					}
				}
			}
		} catch (ApiException e) {
			ExceptionUtil.printStack(e);
		}
		return lastLogs;
	}

	public ListValue getKubernetesEvents(Integer limit, String fieldSelector) {
		ListValue eventList = new ListValue();
		CoreV1Api api = new CoreV1Api(this.globalClient);
		try {
			CoreV1EventList events = api.listEventForAllNamespaces(null, null, fieldSelector, null, limit, null, null, null, null, null);
			if (events != null) {
				for (CoreV1Event event : events.getItems()) {
					MapValue ma = new MapValue();
					ma.put("message", event.getMessage());
					ma.put("action", event.getAction());
					ma.put("reason", event.getReason());
					ma.put("reporting_component", event.getReportingComponent());
					ma.put("reporting_instance", event.getReportingInstance());
					ma.put("type", event.getType());
					// getCount() is unboxed without a null check, so an event without a count
					// throws here. The same applies to the series count below.
					ma.put("count", event.getCount().intValue());
					if (event.getInvolvedObject() != null) {
						MapValue iom = new MapValue();
						iom.put("field_path", event.getInvolvedObject().getFieldPath());
						iom.put("kind", event.getInvolvedObject().getKind());
						iom.put("name", event.getInvolvedObject().getName());
						iom.put("namespace", event.getInvolvedObject().getNamespace());
						iom.put("uid", event.getInvolvedObject().getUid());
						ma.put("involved_object", iom);
					}
					if (event.getEventTime() != null) {
						// Timestamps are converted to epoch milliseconds at second precision; for
						// example, 12:00:01.750 becomes ...1000. A missing first or last timestamp
						// is sent as 0, while a missing eventTime leaves the key absent.
						ma.put("event_time", event.getEventTime().toEpochSecond() * 1000);
					}
					if (event.getFirstTimestamp() != null) {
						ma.put("first_timestamp", event.getFirstTimestamp().toEpochSecond() * 1000);
					} else {
						ma.put("first_timestamp", 0);
					}
					if (event.getLastTimestamp() != null) {
						ma.put("last_timestamp", event.getLastTimestamp().toEpochSecond() * 1000);
					} else {
						ma.put("last_timestamp", 0);
					}
					if (event.getSeries() != null) {
						CoreV1EventSeries eventSeries = event.getSeries();
						MapValue esMap = new MapValue();
						esMap.put("count", eventSeries.getCount().intValue());
						if (eventSeries.getLastObservedTime() != null) {
							esMap.put("last_observed_time", eventSeries.getLastObservedTime().toEpochSecond() * 1000);
						} else {
							esMap.put("last_observed_time", 0);
						}
						ma.put("event_series", esMap);
					}
					eventList.add(ma);
				}
			}
		} catch (ApiException e) {
			ExceptionUtil.printStack(e);
		}
		return eventList;
	}

	/**
	 * The API response is discarded, so this always returns null. The call only checks that the
	 * endpoints exist, through ApiException.
	 */
	public String readEndpoints(String name, String namespace) throws ApiException {
		CoreV1Api api = new CoreV1Api(this.globalClient);
		String response = null;
		api.readNamespacedEndpoints(name, namespace, null);
		return response;
	}

	/**
	 * Fetches the current manifest of the object an event refers to and sends it as a
	 * StatGeneralPack plus a TagCountPack, linked by eventUid. Cluster-scoped kinds are read
	 * without a namespace.
	 */
	public void sendInvolvedObjectManifest(V1ObjectReferenceSimple involvedObject, String eventUid) throws ApiException {
		String kind = involvedObject.getKind();
		if (kind == null) {
			return;
		}

		SecurityMaster securityMaster = SecurityMaster.getInstance();

		String name = involvedObject.getName();
		String namespace = involvedObject.getNamespace();
		String uid = involvedObject.getUid();
		String response = null;
		switch (kind) {
		case "Pod":
			response = readPodData(name, namespace);
			break;
		case "CronJob":
			response = readCronJobData(name, namespace);
			break;
		case "DaemonSet":
			response = readDaemonSetData(name, namespace);
			break;
		case "Deployment":
			response = readDeploymentData(name, namespace);
			break;
		case "Job":
			response = readJobData(name, namespace);
			break;
		case "ReplicaSet":
			response = readReplicaSetData(name, namespace);
			break;
		case "StatefulSet":
			response = readStatefulSetData(name, namespace);
			break;
		case "Ingress":
			response = readIngressData(name, namespace);
			break;
		case "Service":
			response = readServiceData(name, namespace);
			break;
		case "ConfigMap":
			response = readConfigMapData(name, namespace);
			break;
		case "PersistentVolume":
			response = readPersistentVolumeData(name);
			break;
		case "PersistentVolumeClaim":
			response = readPersistentVolumeClaimData(name, namespace);
			break;
		case "StorageClass":
			response = readStorageClassData(name);
			break;
		case "ClusterRoleBinding":
			response = readClusterRoleBindingData(name);
			break;
		case "ClusterRole":
			response = readClusterRoleData(name);
			break;
		case "Node":
			response = readNodeData(name);
			break;
		case "Role":
			response = readRoleData(name, namespace);
			break;
		case "ServiceAccount":
			response = readServiceAccountData(name, namespace);
			break;
		default:
			break;
		}
		// Unknown kinds and failed charset decoding both leave response null, and nothing is sent
		// for them. An ApiException from the read methods is not caught here and propagates to the
		// caller.
		if (response == null) {
			return;
		}

		long time = DateUtil.now();
		// Both JSONObject construction and getJSONObject("metadata") throw if the body is not JSON
		// or has no metadata, and that happens before either pack is sent.
		JSONObject manifest = new JSONObject(response);
		JSONObject metadata = manifest.getJSONObject("metadata");
		// The event's involved object can carry an empty uid for a Node, so the uid is taken from
		// the fetched manifest when it has one. An empty optString result keeps the uid from the
		// event.
		if ("Node".equals(kind)) {
			String nodeUid = metadata.optString("uid");
			if (!nodeUid.isEmpty()) {
				uid = nodeUid;
			}
		}
		StringList manifests = new StringList(1);
		StringList uids = new StringList(1);
		manifests.add(response);
		uids.add(uid);

		StatGeneralPack statGeneralPack = makeStatGeneralPackForObjectManifest(kind, manifests, uids, time);

		// The manifest pack is sent before the tag-count pack, and the same pair is forwarded per
		// namespace below.
		DataPackSender.send(securityMaster.OID, statGeneralPack.getPackType(), DataOutputX.toBytes(statGeneralPack));

		TagCountPack t = makeObjectManifestListTagCount(metadata, kind, eventUid, time);
		DataPackSender.send(securityMaster.OID, t.getPackType(), DataOutputX.toBytes(t));

		// Without a namespace-to-project mapping, the packs go only to the agent OID above.
		MapValue namespaceLookup = ConfigManager.getInstance().readConfig("kube_namespace");
		if (namespaceLookup.isEmpty()) {
			return;
		}

		// ClusterRole, ClusterRoleBinding and Node are excluded from per-namespace projects and
		// are sent only under the agent OID above. PersistentVolume and StorageClass are also
		// cluster-scoped, but they are not excluded, so with an empty namespace they fall through
		// to the send-to-all branch below.
		boolean sendNsProject = !("ClusterRole".equals(kind) || "ClusterRoleBinding".equals(kind)
				|| "Node".equals(kind));
		if (!sendNsProject) {
			return;
		}

		// namespaced objects go to their own namespace's project; objects without a namespace go to every project
		StringEnumer nsEnum = namespaceLookup.keys();
		while (nsEnum.hasMoreElements()) {
			String ns = nsEnum.nextString();
			if (ns.equals(namespace)) {
				ProjectNamespaceHelper.getInstance().send(ns, statGeneralPack);
				ProjectNamespaceHelper.getInstance().send(ns, t);
			}
			if (namespace != null && !namespace.isEmpty()) {
				continue;
			}
			ProjectNamespaceHelper.getInstance().send(ns, statGeneralPack);
			ProjectNamespaceHelper.getInstance().send(ns, t);
		}

	}

	/**
	 * The read*Data methods fetch raw bytes instead of typed models, so the JSON text is passed on
	 * unchanged. They return null only when the charset is unsupported. API errors are thrown to
	 * the caller.
	 */
	public String readPodData(String name, String namespace) throws ApiException{
		CoreV1Api api = new CoreV1Api(this.globalClient);
		String response = null;
		Call call = api.readNamespacedPodCall(name, namespace, null, null);
		ApiResponse<byte[]> resp = api.getApiClient().execute(call, (new TypeToken<byte[]>() {}).getType());
		try {
			String encoding = this.getEncodingFromResponseHeader(resp);
			response = new String(resp.getData(), encoding);
		} catch (UnsupportedEncodingException e) {
			Logger.println("KubernetesAPIHelper", e);
		} finally {
			// This only logs in debug mode. Nothing is closed here.
			if (Configure.getInstance().debug) {
				Logger.println("KubernetesAPIHelper", "closing readPodData");
			}
		}
		return response;
	}

	public String readCronJobData(String name, String namespace) throws ApiException{
		BatchV1Api api = new BatchV1Api(this.globalClient);
		String response = null;
		Call call = api.readNamespacedCronJobCall(name, namespace, null, null);
		ApiResponse<byte[]> resp = api.getApiClient().execute(call, (new TypeToken<byte[]>() {}).getType());
		try {
			String encoding = this.getEncodingFromResponseHeader(resp);
			response = new String(resp.getData(), encoding);
		} catch (UnsupportedEncodingException e) {
			Logger.println("KubernetesAPIHelper", e);
		} finally {
			if (Configure.getInstance().debug) {
				Logger.println("KubernetesAPIHelper", "closing readCronJobData");
			}
		}
		return response;
	}

	public String readDaemonSetData(String name, String namespace) throws ApiException{
		AppsV1Api api = new AppsV1Api(this.globalClient);
		String response = null;
		Call call = api.readNamespacedDaemonSetCall(name, namespace, null, null);
		ApiResponse<byte[]> resp = api.getApiClient().execute(call, (new TypeToken<byte[]>() {}).getType());
		try {
			String encoding = this.getEncodingFromResponseHeader(resp);
			response = new String(resp.getData(), encoding);
		} catch (UnsupportedEncodingException e) {
			Logger.println("KubernetesAPIHelper", e);
		} finally {
			if (Configure.getInstance().debug) {
				Logger.println("KubernetesAPIHelper", "closing readDaemonSetData");
			}
		}
		return response;
	}

	public String readDeploymentData(String name, String namespace) throws ApiException{
		AppsV1Api api = new AppsV1Api(this.globalClient);
		String response = null;
		Call call = api.readNamespacedDeploymentCall(name, namespace, null, null);
		ApiResponse<byte[]> resp = api.getApiClient().execute(call, (new TypeToken<byte[]>() {}).getType());
		try {
			String encoding = this.getEncodingFromResponseHeader(resp);
			response = new String(resp.getData(), encoding);
		} catch (UnsupportedEncodingException e) {
			Logger.println("KubernetesAPIHelper", e);
		} finally {
			if (Configure.getInstance().debug) {
				Logger.println("KubernetesAPIHelper", "closing readDeploymentData");
			}
		}
		return response;
	}

	public String readJobData(String name, String namespace) throws ApiException{
		BatchV1Api api = new BatchV1Api(this.globalClient);
		String response = null;
		Call call = api.readNamespacedJobCall(name, namespace, null, null);
		ApiResponse<byte[]> resp = api.getApiClient().execute(call, (new TypeToken<byte[]>() {}).getType());
		try {
			String encoding = this.getEncodingFromResponseHeader(resp);
			response = new String(resp.getData(), encoding);
		} catch (UnsupportedEncodingException e) {
			Logger.println("KubernetesAPIHelper", e);
		} finally {
			if (Configure.getInstance().debug) {
				Logger.println("KubernetesAPIHelper", "closing readJobData");
			}
		}
		return response;
	}

	public String readReplicaSetData(String name, String namespace) throws ApiException{
		AppsV1Api api = new AppsV1Api(this.globalClient);
		String response = null;
		Call call = api.readNamespacedReplicaSetCall(name, namespace, null, null);
		ApiResponse<byte[]> resp = api.getApiClient().execute(call, (new TypeToken<byte[]>() {}).getType());
		try {
			String encoding = this.getEncodingFromResponseHeader(resp);
			response = new String(resp.getData(), encoding);
		} catch (UnsupportedEncodingException e) {
			Logger.println("KubernetesAPIHelper", e);
		} finally {
			if (Configure.getInstance().debug) {
				Logger.println("KubernetesAPIHelper", "closing readReplicaSetData");
			}
		}
		return response;
	}

	public String readStatefulSetData(String name, String namespace) throws ApiException{
		AppsV1Api api = new AppsV1Api(this.globalClient);
		String response = null;
		Call call = api.readNamespacedStatefulSetCall(name, namespace, null, null);
		ApiResponse<byte[]> resp = api.getApiClient().execute(call, (new TypeToken<byte[]>() {}).getType());
		try {
			String encoding = this.getEncodingFromResponseHeader(resp);
			response = new String(resp.getData(), encoding);
		} catch (UnsupportedEncodingException e) {
			Logger.println("KubernetesAPIHelper", e);
		} finally {
			if (Configure.getInstance().debug) {
				Logger.println("KubernetesAPIHelper", "closing readStatefulSetData");
			}
		}
		return response;
	}

	public String readIngressData(String name, String namespace) throws ApiException{
		NetworkingV1Api api = new NetworkingV1Api(this.globalClient);
		String response = null;
		Call call = api.readNamespacedIngressCall(name, namespace, null, null);
		ApiResponse<byte[]> resp = api.getApiClient().execute(call, (new TypeToken<byte[]>() {}).getType());
		try {
			String encoding = this.getEncodingFromResponseHeader(resp);
			response = new String(resp.getData(), encoding);
		} catch (UnsupportedEncodingException e) {
			Logger.println("KubernetesAPIHelper", e);
		} finally {
			if (Configure.getInstance().debug) {
				Logger.println("KubernetesAPIHelper", "closing readIngressData");
			}
		}
		return response;
	}

	public String readServiceData(String name, String namespace) throws ApiException{
		CoreV1Api api = new CoreV1Api(this.globalClient);
		String response = null;
		Call call = api.readNamespacedServiceCall(name, namespace, null, null);
		ApiResponse<byte[]> resp = api.getApiClient().execute(call, (new TypeToken<byte[]>() {}).getType());
		try {
			String encoding = this.getEncodingFromResponseHeader(resp);
			response = new String(resp.getData(), encoding);
		} catch (UnsupportedEncodingException e) {
			Logger.println("KubernetesAPIHelper", e);
		} finally {
			if (Configure.getInstance().debug) {
				Logger.println("KubernetesAPIHelper", "closing readServiceData");
			}
		}
		return response;
	}

	public String readConfigMapData(String name, String namespace) throws ApiException{
		CoreV1Api api = new CoreV1Api(this.globalClient);
		String response = null;
		Call call = api.readNamespacedConfigMapCall(name, namespace, null, null);
		ApiResponse<byte[]> resp = api.getApiClient().execute(call, (new TypeToken<byte[]>() {}).getType());
		try {
			String encoding = this.getEncodingFromResponseHeader(resp);
			response = new String(resp.getData(), encoding);
		} catch (UnsupportedEncodingException e) {
			Logger.println("KubernetesAPIHelper", e);
		} finally {
			if (Configure.getInstance().debug) {
				Logger.println("KubernetesAPIHelper", "closing readConfigMapData");
			}
		}
		return response;
	}

	/**
	 * PersistentVolume is cluster-scoped, so no namespace is passed.
	 */
	public String readPersistentVolumeData(String name) throws ApiException{
		CoreV1Api api = new CoreV1Api(this.globalClient);
		String response = null;
		Call call = api.readPersistentVolumeCall(name, null, null);
		ApiResponse<byte[]> resp = api.getApiClient().execute(call, (new TypeToken<byte[]>() {}).getType());
		try {
			String encoding = this.getEncodingFromResponseHeader(resp);
			response = new String(resp.getData(), encoding);
		} catch (UnsupportedEncodingException e) {
			Logger.println("KubernetesAPIHelper", e);
		} finally {
			if (Configure.getInstance().debug) {
				Logger.println("KubernetesAPIHelper", "closing readPersistentVolumeData");
			}
		}
		return response;
	}



}
