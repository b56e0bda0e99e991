package valvadex.agent.util;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.gson.reflect.TypeToken;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.ApiResponse;
import io.kubernetes.client.openapi.apis.AppsV1Api;
import io.kubernetes.client.openapi.apis.AutoscalingV1Api;
import io.kubernetes.client.openapi.apis.BatchV1Api;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1ConfigMap;
import io.kubernetes.client.openapi.models.V1CronJob;
import io.kubernetes.client.openapi.models.V1CronJobList;
import io.kubernetes.client.openapi.models.V1Deployment;
import io.kubernetes.client.openapi.models.V1DeploymentList;
import io.kubernetes.client.openapi.models.V1Job;
import io.kubernetes.client.openapi.models.V1JobList;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodList;
import io.kubernetes.client.openapi.models.V1ReplicaSet;
import io.kubernetes.client.openapi.models.V1ReplicaSetList;
import io.kubernetes.client.openapi.models.V1ReplicationController;
import io.kubernetes.client.openapi.models.V1ReplicationControllerList;
import io.kubernetes.client.openapi.models.V1StatefulSet;
import io.kubernetes.client.openapi.models.V1StatefulSetList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.joda.time.DateTime;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.PodStat;
import valvadex.lang.H1;
import valvadex.lang.H2;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.IntValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.org.json.JSONException;
import valvadex.org.json.JSONObject;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class KubernetesAPIHelper extends Thread {


	private ApiClient globalClient;

	private MapValue rsParentLookup;
	private MapValue jobParentLookup;
	private StringKeyLinkedMap<PodStat> podStat;
	private StringKeyLinkedMap<Map<String, IntValue>> perfMapCache = new StringKeyLinkedMap<Map<String, IntValue>>();

	private String resourceVersion;
	private String resourceVersionMatch;
	private Integer timeoutSeconds;
	private Boolean watch;

	/**
	 * Lists HPAs across all namespaces as raw bytes rather than typed models, so the JSON can be
	 * turned into a MapValue with toMap. The result is {"hpa": [...]}, or an empty MapValue if the
	 * API call fails.
	 */
	private MapValue getAllHpa(String fieldSelector, String labelSelector) {
		AutoscalingV1Api api = new AutoscalingV1Api(globalClient);
		try {
			String _continue = null;
            ListValue items = new ListValue();
            do {
                Call call = api.listHorizontalPodAutoscalerForAllNamespacesCall(null, _continue, fieldSelector,
                        labelSelector, null, null, null, null, null, null,
                        null);
                ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {
                }.getType());
                try {
                    // The default holds only when no Content-Type value carries a charset
                    // parameter; a later charset replaces an earlier one.
                    String encoding = "utf8";
                    List<String> contentTypes = resp.getHeaders().get("Content-Type");
                    for (String contentType : contentTypes) {
                        String[] tokens = StringUtil.split(contentType, ";");
                        // A value with no ';' has no parameter part, so it cannot name a charset.
                        // For "application/json; charset=UTF-8", tokens[1] is " charset=UTF-8".
                        if (tokens.length <= 1)
                            continue;
                        String[] encodingTokens = StringUtil.split(tokens[1], "=");
                        // The key is compared case-insensitively, so "Charset=UTF-8" is also
                        // accepted.
                        if (encodingTokens.length == 2 && encodingTokens[0].toLowerCase().equals("charset")) {
                            encoding = encodingTokens[1];
                        }
                    }
                    // An unknown charset name raises UnsupportedEncodingException, which is logged
                    // below. The items of this page are then not added, and the loop condition is
                    // still checked.
                    JSONObject jsonResp = new JSONObject(new String(resp.getData(), encoding));
                    ListValue itemsThisTime = toMap(jsonResp).getList("items");
                    items.addAll(itemsThisTime);
                } catch (JSONException e) {
                    Logger.println("KubernetesAPIHelper", e);
                } catch (UnsupportedEncodingException e) {
                    Logger.println("KubernetesAPIHelper", e);
                }
            } while (!StringUtil.isEmpty(_continue));

			MapValue ret = new MapValue();
			ret.put("hpa", items);

			return ret;

		} catch (ApiException e) {
			ExceptionUtil.printStack(e);
		}
		// Reached only after an ApiException, so callers get no "hpa" key rather than an empty
		// list.
		return new MapValue();
	}

	/**
	 * Returns without calling h1 when no pod stats have been set.
	 */
	public void iteratePodPerfValues(H1<PodStat> h1) throws Exception {
		if(podStat == null) {
			return;
		}

		Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<PodStat>> iter = podStat.entries();

		while (iter.hasMoreElements()) {
			StringKeyLinkedMap.StringKeyLinkedEntry<PodStat> en = iter.nextElement();
			PodStat ps = en.getValue();
			h1.process(ps);
		}
	}

	public void setPerfMap(String key, Map<String, IntValue> m) {
		perfMapCache.put(key, m);
	}

	public Map<String, IntValue> getPerfMap(String key) {
		return perfMapCache.get(key);
	}

	public void populateNamespace(ParamPack p) throws ApiException {
		MapValue ret = getNamespace();
		populateAllKeys(p, ret);
	}

	private MapValue getNamespace() {
		CoreV1Api api = new CoreV1Api(globalClient);
		try {
			String _continue = null;
			ListValue items = new ListValue();
			do {
				Call call = api.listNamespaceCall(null, null, _continue, null, null, null, null, null, null, null,
						null);
				ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {
				}.getType());
				try {
					String encoding = "utf8";
					List<String> contentTypes = resp.getHeaders().get("Content-Type");
					for (String contentType : contentTypes) {
						String[] tokens = StringUtil.split(contentType, ";");
						if (tokens.length <= 1)
							continue;
						String[] encodingTokens = StringUtil.split(tokens[1], "=");
						if (encodingTokens.length == 2 && encodingTokens[0].toLowerCase().equals("charset")) {
							encoding = encodingTokens[1];
						}
					}
					JSONObject jsonResp = new JSONObject(new String(resp.getData(), encoding));
					ListValue itemsThisTime = toMap(jsonResp).getList("items");
					items.addAll(itemsThisTime);
				} catch (JSONException e) {
					Logger.println("KubernetesAPIHelper", e);
				} catch (UnsupportedEncodingException e) {
					Logger.println("KubernetesAPIHelper", e);
				}
			} while (!StringUtil.isEmpty(_continue));

			MapValue ret = new MapValue();
			ret.put("namespace", items);

			return ret;

		} catch (ApiException e) {
			ExceptionUtil.printStack(e);
		}
		return new MapValue();
	}

	/**
	 * Only the first namespace and the first deploymentName in p are used. If either list is
	 * missing or empty, p is left unchanged, because ret stays empty.
	 */
	public void populateDeployRolloutHistory(ParamPack p) {
		MapValue ret = new MapValue();
		if (p.containsKey("namespace") && p.getList("namespace").size() > 0 && p.containsKey("deploymentName")
				&& p.getList("deploymentName").size() > 0) {
			ListValue namespaces = p.getList("namespace");
			String namespace = namespaces.getString(0);

			ListValue deploys = p.getList("deploymentName");
			String deploy = deploys.getString(0);

			ListValue deploymentRolloutHistory = populateDeploymentRolloutHistory(namespace, deploy);
			ret.put("deploymentRolloutHistory", deploymentRolloutHistory);
		}

		populateAllKeys(p, ret);
	}

	/**
	 * Merges every key of m into p. If both sides hold a list, the whole list from m is added to
	 * p's list as one element, not spread into it. Otherwise the value from m replaces p's value.
	 */
	private void populateAllKeys(ParamPack p, MapValue m) {
		StringEnumer keys = m.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextString();
			if (p.containsKey(key)) {
				Value v = p.get(key);
				Value vv = m.get(key);
				// 70 is the list value type
				if (v.getValueType() == 70 && vv.getValueType() == 70) {
					((ListValue) v).add((ListValue) vv);
				} else {
					// A type mismatch, such as p holding a scalar, is resolved by taking m's
					// value.
					p.put(key, m.get(key));
				}
			} else {
				p.put(key, m.get(key));
			}
		}
	}

	/**
	 * Returns one {revision, creationTimestamp} entry for each ReplicaSet that has the revision
	 * annotation, ordered by revision number, lowest first. An empty list means the deployment was
	 * not found, had no matchLabels, or the listing failed.
	 */
	private ListValue populateDeploymentRolloutHistory(String namespace, String deploy) {
		AppsV1Api api = new AppsV1Api(globalClient);
		String fieldSelector = null;
		String pretty = null;
		String _continue = null;
		// Revisions are found through the deployment's own selector labels, so ReplicaSets that
		// share those labels are included as well.
		String labelSelector = getLabelSelectorByDeployment(api, namespace, deploy);
		if (labelSelector == null || labelSelector.length() < 1) {
			return new ListValue();
		}

		Integer limit = null;
		Integer timeoutSeconds = null;
		Boolean watch = null;

		ListValue revisionHistory = new ListValue();

		try {
			List<V1ReplicaSet> revisions = new ArrayList<V1ReplicaSet>();
			do {
				V1ReplicaSetList rslist = api.listNamespacedReplicaSet(namespace, pretty,
						null, _continue, fieldSelector, labelSelector, limit,
						resourceVersion, resourceVersionMatch, timeoutSeconds, watch);
				List<V1ReplicaSet> revisionsThisTime = rslist.getItems();
				revisions.addAll(revisionsThisTime);
			} while (!StringUtil.isEmpty(_continue));

			// Revisions are compared as integers, so "10" sorts after "9" and not between "1" and
			// "2".
			Collections.sort(revisions, new Comparator<V1ReplicaSet>() {
				@Override
				public int compare(V1ReplicaSet r1, V1ReplicaSet r2) {
					int revision1 = getRevision(r1);
					int revision2 = getRevision(r2);
					if (revision1 < revision2) {
						return -1;
					} else if (revision1 > revision2) {
						return 1;
					}
					return 0;
				}

				private int getRevision(V1ReplicaSet item) {
					if (item.getMetadata() == null || item.getMetadata().getAnnotations() == null) {
						// ReplicaSets with no annotations sort as revision 0, which places them
						// first.
						return 0;
					}
					Iterator<Map.Entry<String, String>> iter = item.getMetadata().getAnnotations().entrySet()
							.iterator();
					while (iter.hasNext()) {
						Map.Entry<String, String> en = iter.next();
						if ("deployment.kubernetes.io/revision".equals(en.getKey())) {
							return Integer.parseInt(en.getValue());
						}
					}
					return 0;
				}
			});

			for (V1ReplicaSet item : revisions) {
				if (item.getMetadata() == null || item.getMetadata().getAnnotations() == null) {
					continue;
				}
				// The annotation value is stored as the original string, not the parsed integer.
				item.getMetadata().getAnnotations().forEach((k, v) -> {
					if ("deployment.kubernetes.io/revision".equals(k)) {
						MapValue revision = new MapValue();
						revision.put("revision", v);
						DateTime t = new DateTime(
								item.getMetadata().getCreationTimestamp().toEpochSecond() * (long) 1000);
						revision.put("creationTimestamp", (t != null ? t.toString() : ""));
						revisionHistory.add(revision);
					}
                });
			}
		} catch (ApiException e) {
			ExceptionUtil.printStack(e);
		}

		return revisionHistory;
	}

	/**
	 * Builds a label selector such as "app=web,tier=front" from the matchLabels of the deployment
	 * named deploy. Returns null on an API error or when no deployment has matchLabels.
	 */
	private String getLabelSelectorByDeployment(AppsV1Api api, String namespace, String deploy) {
		String pretty = null;
		// The field selector narrows the list to the one deployment with this exact name.
		String fieldSelector = "metadata.name=" + deploy;
		String labelSelector = null;

		try {
			V1DeploymentList resp = api.listNamespacedDeployment(namespace, pretty, null, null, fieldSelector,
					labelSelector, null, resourceVersion, resourceVersionMatch, timeoutSeconds, watch);
			for (V1Deployment item : resp.getItems()) {
				if (item.getSpec() == null || item.getSpec().getSelector() == null
						|| item.getSpec().getSelector().getMatchLabels() == null) {
					continue;
				}
				StringBuffer selectorMatchingLabel = new StringBuffer();
				item.getSpec().getSelector().getMatchLabels().forEach((k, v) -> {
					if (selectorMatchingLabel.length() > 0) {
						selectorMatchingLabel.append(",");
					}
					selectorMatchingLabel.append(k).append("=").append(v);
				});
				// Returns after the first deployment that has matchLabels, so at most one selector
				// is built.
				return selectorMatchingLabel.toString();
			}
		} catch (ApiException e) {
			ExceptionUtil.printStack(e);
			return null;
		}
		return null;
	}

	public void listStatefulSet(H1<V1StatefulSet> h1) throws Exception {
		AppsV1Api api = new AppsV1Api(globalClient);
		try {
			V1StatefulSetList r = api.listStatefulSetForAllNamespaces(null, null, null, null, null, null, null, null,
					null, null);
			for (V1StatefulSet d : r.getItems()) {
				h1.process(d);
			}
		} catch (ApiException e) {
			ExceptionUtil.printStack(e);
		}
	}

	public void listReplicationController(H1<V1ReplicationController> h1) throws Exception {
		CoreV1Api api = new CoreV1Api(globalClient);
		try {
			V1ReplicationControllerList r = api.listReplicationControllerForAllNamespaces(null, null, null, null, null,
					null, null, null, null, null);
			for (V1ReplicationController d : r.getItems()) {
				// A failure on one controller is logged only in debug mode, and iteration
				// continues with the next one.
				try {
					h1.process(d);
				} catch (Throwable e) {
					if (Configure.getInstance().debug) {
						Logger.println(this.getClass(), e.getMessage());
					}
				}
			}
		} catch (Throwable e) {
			if (Configure.getInstance().debug) {
				Logger.println(this.getClass(), e.getMessage());
			}
		}

	}

	/**
	 * Runs one pending-pod query per namespace selector and merges each result into p. Because of
	 * the list rule in populateAllKeys, "pendingPod" can end up holding one sub-list per selector.
	 */
	public void populatePendingPod(ParamPack p) {
		for (String fieldSelector : getNamespaceSelector(p)) {
			MapValue ret = getPendingPod(fieldSelector, getLabelSelector(p));
			populateAllKeys(p, ret);
		}
	}

    /**
     * Makes OffsetDateTime fields serialize as epoch milliseconds, so timestamps reach the JSON as
     * numbers rather than ISO strings.
     */
    private void addOffsetDateTimeSerializer(JavaTimeModule javaTimeModule) {
        javaTimeModule.addSerializer(OffsetDateTime.class, new JsonSerializer<OffsetDateTime>() {
            @Override
            public void serialize(OffsetDateTime value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
                long epochMilli = value.toInstant().toEpochMilli();
                gen.writeNumber(epochMilli);
            }
        });
    }
        
	/**
	 * Pages through every pod with pod_query_limit items per request and keeps those whose phase
	 * is "pending", ignoring case. Each kept pod goes through Jackson and then JSON, which turns
	 * it into a MapValue.
	 */
	private MapValue getPendingPod(String fieldSelector, String labelSelector) {
		CoreV1Api api = new CoreV1Api(globalClient);
		Integer limit = Configure.getInstance().pod_query_limit;
		MapValue ret = new MapValue();
		ListValue pods = ret.newList("pendingPod");

		String _continue = null;
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			JavaTimeModule javaTimeModule = new JavaTimeModule();
            addOffsetDateTimeSerializer(javaTimeModule);

			// The Java time module is registered before the Joda module.
			objectMapper.registerModule(javaTimeModule);
			objectMapper.registerModule(new JodaModule());

			do {
				V1PodList call = api.listPodForAllNamespaces(null, _continue, fieldSelector, labelSelector, limit, null,
						null, null, null, null);
				for (V1Pod po : call.getItems()) {
					if ("pending".equals(po.getStatus().getPhase().toLowerCase())) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						try {
							objectMapper.writeValue(baos, po);
							// A pod that fails to serialize is skipped; the remaining pods are
							// still added.
							MapValue pod = toMap(new JSONObject(baos.toString()));
                            pods.add(pod);
                        } catch (JsonGenerationException e) {
                        	ExceptionUtil.printStack(e);
						} catch (JsonMappingException e) {
                        	ExceptionUtil.printStack(e);
						} catch (IOException e) {
                        	ExceptionUtil.printStack(e);
                        }
					}
				}
				// The continue token from each page drives the next request; an empty token ends
				// the loop.
				_continue = call.getMetadata().getContinue();
			} while (!StringUtil.isEmpty(_continue));
		} catch (ApiException e) {
			ExceptionUtil.printStack(e);
		}
		return ret;
	}

	public MapValue getRsParentLookup() {
		return rsParentLookup;
	}

	public MapValue getJobParentLookup() {
		return jobParentLookup;
	}

	/**
	 * Calls h2 with (parentKind, parentName) only when a lookup exists for both the namespace and
	 * the ReplicaSet. Otherwise h2 is never called.
	 */
	public void getParentByReplicaset(String namespace, String replicaSetName, H2<String, String> h2)
			throws Exception {
		if (rsParentLookup == null) {
			return;
		}
		MapValue replicaSetLookupByNamespace = rsParentLookup.getMap(namespace);
		if (replicaSetLookupByNamespace == null || replicaSetLookupByNamespace.isEmpty()) {
			return;
		}
		MapValue replicaSetParent = replicaSetLookupByNamespace.getMap(replicaSetName);
		if (replicaSetParent == null || replicaSetParent.isEmpty()) {
			return;
		}
		h2.process(replicaSetParent.getText("parentKind"), replicaSetParent.getText("parentName"));
	}

	public void getParentByJob(String namespace, String jobName, H2<String, String> h2) throws Exception {
		if (jobParentLookup == null) {
			return;
		}
		MapValue jobLookupByNamespace = jobParentLookup.getMap(namespace);
		if (jobLookupByNamespace == null || jobLookupByNamespace.isEmpty()) {
			return;
		}
		MapValue jobParent = jobLookupByNamespace.getMap(jobName);
		if (jobParent == null || jobParent.isEmpty()) {
			return;
		}
		h2.process(jobParent.getText("parentKind"), jobParent.getText("parentName"));
	}

	/**
	 * Builds a complete new nested namespace → name → parent map before assigning it. Readers
	 * therefore see either the old lookup or the new one, never a partly filled map.
	 */
	public void setReplicaSetParentLookup(StringKeyLinkedMap<StringKeyLinkedMap<ReplicaSetParent>> replicaSetParent) {
		MapValue rsParentLookup = new MapValue();
		for (String namespace : replicaSetParent.keyArray()) {
			MapValue nsRsParent = new MapValue();
			rsParentLookup.put(namespace, nsRsParent);
			StringKeyLinkedMap<ReplicaSetParent> m = replicaSetParent.get(namespace);
			for (String rsname : m.keyArray()) {
				ReplicaSetParent rsp = m.get(rsname);
				nsRsParent.put(rsname, rsp.toMapValue());
			}
		}
		this.rsParentLookup = rsParentLookup;

	}

	/**
	 * Uses the same build-then-assign pattern as setReplicaSetParentLookup.
	 */
	public void setJobParentLookup(StringKeyLinkedMap<StringKeyLinkedMap<JobParent>> jobParent) {
		MapValue jobParentLookup = new MapValue();
		for (String namespace : jobParent.keyArray()) {
			MapValue nsJobParent = new MapValue();
			jobParentLookup.put(namespace, nsJobParent);
			StringKeyLinkedMap<JobParent> m = jobParent.get(namespace);
			for (String jobname : m.keyArray()) {
				JobParent jp = m.get(jobname);
				nsJobParent.put(jobname, jp.toMapValue());
			}
		}
		this.jobParentLookup = jobParentLookup;
	}

	/**
	 * Reads the ConfigMap from the fixed "valvadex-monitoring" namespace. ApiException propagates to
	 * the caller, for example when the map is absent.
	 */
	public V1ConfigMap getConfigmap(String valvadexConfbase) throws ApiException {
		CoreV1Api api = new CoreV1Api(globalClient);
		V1ConfigMap cm = api.readNamespacedConfigMap(valvadexConfbase, "valvadex-monitoring", null);
		return cm;
	}

	/**
	 * Replaces the ConfigMap by deleting it and then creating it, not by updating it. In between,
	 * the map briefly does not exist.
	 */
	public void createConfigmap(String valvadexConfbase, Map<String, String> configs) throws ApiException {

		CoreV1Api api = new CoreV1Api(globalClient);

		V1ConfigMap body = new V1ConfigMap();
		V1ObjectMeta metadata = new V1ObjectMeta();
		metadata.setName(valvadexConfbase);
		metadata.setNamespace("valvadex-monitoring");
		body.setMetadata(metadata);

		body.setData(configs);

		try {
			// A grace period of 0 requests immediate deletion. A failed delete, such as the map
			// not existing on the first run, is logged and ignored so that the create still runs.
			api.deleteNamespacedConfigMap(valvadexConfbase, "valvadex-monitoring", null, null, 0, null, null, null);
		} catch (ApiException e) {
			Logger.println("KubernetesApiHelper2581", 600, "code:" + e.getCode() + " body:" + e.getResponseBody());
		}

		// Unlike the delete, a failure here is thrown to the caller.
		api.createNamespacedConfigMap("valvadex-monitoring", body, null, null, null, null);
	}

	public void listJobs(H1<V1Job> h1) throws Exception {
		BatchV1Api api = new BatchV1Api(globalClient);

		try {

			V1JobList v1jobList = api.listJobForAllNamespaces(null,
			            null, null, null,
			            null, null, null,
			            null, null, null);
			// A null list is treated like an empty one.
			if (v1jobList != null) {
				for (V1Job job : v1jobList.getItems()) {
					h1.process(job);
				}
			}
		} catch (ApiException e) {
			ExceptionUtil.printStack(e);
		}
	}

	public void listCronJob(H1<V1CronJob> h1) throws Exception {
		
		BatchV1Api api = new BatchV1Api(globalClient);
		try {
			V1CronJobList v1cronjobList = api.listCronJobForAllNamespaces( null,
			            null, null, null,
			            null, null, null, null, null,
			            null);
			if (v1cronjobList != null) {
				for (V1CronJob cronjob : v1cronjobList.getItems()) {
					h1.process(cronjob);
				}
			}
		} catch (ApiException e) {
			ExceptionUtil.printStack(e);
		}

	}

}
