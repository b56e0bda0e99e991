/*
 * Reads cluster state from the Kubernetes API server for the agent and forwards it. One instance,
 * made by getInstance, owns a single ApiClient and a daemon thread that keeps the static pod cache
 * current by listing and then watching. Similar list-then-watch loops feed the endpoint, service,
 * claim and volume caches, while the populate*Cache methods refill the other static caches from
 * one full list. Query methods fetch raw JSON, turn it into MapValue trees with toMap and merge
 * them into a ParamPack through populateAllKeys. The send*Manifest methods page through lists with
 * continue tokens, sending a TagCountPack per object and a StatGeneralPack per page.
 */
package valvadex.agent.util;

import com.google.gson.reflect.TypeToken;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.Configuration;
import io.kubernetes.client.openapi.apis.ApisApi;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.apis.VersionApi;
import io.kubernetes.client.openapi.models.V1APIGroup;
import io.kubernetes.client.openapi.models.V1APIGroupList;
import io.kubernetes.client.openapi.models.V1ContainerStatus;
import io.kubernetes.client.openapi.models.V1CronJob;
import io.kubernetes.client.openapi.models.V1CustomResourceDefinition;
import io.kubernetes.client.openapi.models.V1DaemonSet;
import io.kubernetes.client.openapi.models.V1Deployment;
import io.kubernetes.client.openapi.models.V1Endpoints;
import io.kubernetes.client.openapi.models.V1Ingress;
import io.kubernetes.client.openapi.models.V1Job;
import io.kubernetes.client.openapi.models.V1ListMeta;
import io.kubernetes.client.openapi.models.V1PersistentVolume;
import io.kubernetes.client.openapi.models.V1PersistentVolumeClaim;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodSpec;
import io.kubernetes.client.openapi.models.V1PodList;
import io.kubernetes.client.openapi.models.V1ReplicaSet;
import io.kubernetes.client.openapi.models.V1Service;
import io.kubernetes.client.openapi.models.V1StatefulSet;
import io.kubernetes.client.openapi.models.VersionInfo;
import io.kubernetes.client.util.Config;
import io.kubernetes.client.util.Watch;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import okhttp3.Response;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.PodStat;
import valvadex.agent.counter.task.KubeApiProxy;
import valvadex.agent.data.ContainerStat;
import valvadex.agent.mapping.PodVolumeMapper;
import valvadex.lang.H1;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.IntValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.util.DateUtil;
import valvadex.util.StringIntLinkedMap;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;
import io.kubernetes.client.openapi.apis.ApiextensionsV1Api;
import io.kubernetes.client.openapi.apis.CustomObjectsApi;
import io.kubernetes.client.openapi.apis.NetworkingV1Api;
import io.kubernetes.client.openapi.models.V1CustomResourceDefinitionList;
import io.kubernetes.client.openapi.models.V1IngressList;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1PersistentVolumeList;
import java.util.Enumeration;
import io.kubernetes.client.openapi.ApiResponse;
import io.kubernetes.client.openapi.models.V1EndpointsList;
import io.kubernetes.client.openapi.models.V1PersistentVolumeClaimList;
import io.kubernetes.client.openapi.models.V1ServiceList;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import okhttp3.Call;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.ParamPack;
import org.json.JSONException;
import org.json.JSONObject;
import io.kubernetes.client.openapi.apis.AppsV1Api;
import io.kubernetes.client.openapi.apis.BatchV1Api;
import java.util.Iterator;
import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.StatGeneralPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.DoubleValue;
import org.json.JSONArray;
import valvadex.util.StringEnumer;
import valvadex.util.StringList;
import io.kubernetes.client.openapi.apis.RbacAuthorizationV1Api;
import io.kubernetes.client.openapi.apis.StorageV1Api;
import io.kubernetes.client.openapi.models.CoreV1Event;
import io.kubernetes.client.openapi.models.CoreV1EventList;
import io.kubernetes.client.openapi.models.CoreV1EventSeries;
import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1Node;
import io.kubernetes.client.openapi.models.V1NodeList;
import valvadex.agent.k8s.V1ObjectReferenceSimple;
import valvadex.confbase.core.ConfigManager;
import io.kubernetes.client.openapi.models.V1DaemonSetList;
import io.kubernetes.client.openapi.models.V1ReplicaSetList;
import valvadex.agent.data.KubernetesEvent;
import valvadex.lang.value.FloatValue;
import io.kubernetes.client.openapi.apis.AutoscalingV1Api;
import io.kubernetes.client.openapi.apis.AutoscalingV2Api;
import io.kubernetes.client.openapi.models.V1DeploymentList;
import io.kubernetes.client.openapi.models.V1HorizontalPodAutoscaler;
import io.kubernetes.client.openapi.models.V1HorizontalPodAutoscalerList;
import io.kubernetes.client.openapi.models.V1Namespace;
import io.kubernetes.client.openapi.models.V1NamespaceList;
import io.kubernetes.client.openapi.models.V1OwnerReference;
import io.kubernetes.client.openapi.models.V2HorizontalPodAutoscaler;
import io.kubernetes.client.openapi.models.V2HorizontalPodAutoscalerList;
import io.kubernetes.client.openapi.models.V2MetricSpec;
import io.kubernetes.client.openapi.models.V2MetricStatus;
import valvadex.agent.data.Hpa;
import valvadex.agent.k8s.V1ContainerStatusSimple;
import valvadex.agent.k8s.V1OwnerReferenceSimple;
import valvadex.agent.k8s.V1PodSimple;
import valvadex.agent.k8s.V1PodStatusSimple;
import valvadex.lang.H2;
import valvadex.lang.H3;
import valvadex.lang.H4;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import io.kubernetes.client.openapi.models.V1ConfigMap;
import io.kubernetes.client.openapi.models.V1CronJobList;
import io.kubernetes.client.openapi.models.V1JobList;
import io.kubernetes.client.openapi.models.V1ReplicationController;
import io.kubernetes.client.openapi.models.V1ReplicationControllerList;
import io.kubernetes.client.openapi.models.V1StatefulSetList;
import java.io.ByteArrayOutputStream;
import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.Comparator;
import org.joda.time.DateTime;

/**
 * Extends Thread so the singleton can run the pod watch loop in run(). Every other query and send
 * method runs on the thread that calls it, not on this one.
 */
public class KubernetesAPIHelper extends Thread {
	static public final String RUNNING_CONTAINERS = "RUNNING_CONTAINERS";
	static public final String STOPPED_CONTAINERS = "STOPPED_CONTAINERS";
	static public final String TERMINATED_CONTAINERS = "TERMINATED_CONTAINERS";
	static public final String WAITING_CONTAINERS = "WAITING_CONTAINERS";
	
	static public final String NODES = "NODES";
	
	// pod status
	public static final String DESIRED_POD = "DESIRED_POD";
	public static final String AVAILABLE_POD = "AVAILABLE_POD";
	public static final String UNAVAILABLE_POD = "UNAVAILABLE_POD";
	
	// node status
	public static final String READY_NODE = "READY_NODE";
	public static final String NOT_READY_NODE = "NOT_READY_NODE";
	public static final String UNKNOWN_NODE = "UNKNOWN_NODE";
	
	// pod phase status
	public static final String PENDING_POD = "PENDING_POD"; //pending
	public static final String RUNNING_POD = "RUNNING_POD"; //running
	public static final String SUCCEEDED_POD = "SUCCEEDED_POD"; //succeeded
	public static final String FAILED_POD = "FAILED_POD"; //failed
	public static final String UNKNOWN_POD = "UNKNOWN_POD"; //unknown
	
	public static final String TOTAL_POD_NUM = "TOTAL_POD_NUM";
	public static final String TOTAL_CONTAINER_NUM = "TOTAL_CONTAINER_NUM";
	public static final String TOTAL_REQUEST_CPU = "TOTAL_REQUEST_CPU";
	public static final String TOTAL_REQUEST_MEMORY = "TOTAL_REQUEST_MEMORY";
	
	public static final String ALLOCTABLE = "ALLOCTABLE_";
	public static final String TOTAL_AVAILABLE_CPU = "TOTAL_AVAILABLE_CPU";
	public static final String TOTAL_CAPACITY_CPU = "TOTAL_CAPACITY_CPU";
	public static final String TOTAL_AVAILABLE_MEMORY = "TOTAL_AVAILABLE_MEMORY";
	public static final String TOTAL_CAPACITY_MEMORY = "TOTAL_CAPACITY_MEMORY";
	public static final String POD_REASON = "POD_REASON";
	public static final String TOTAL_LIMIT_CPU = "TOTAL_LIMIT_CPU";
	public static final String TOTAL_LIMIT_MEMORY = "TOTAL_LIMIT_MEMORY";
	public static final String EVENT_TYPE_WARNING ="Warning";
	
	private static final String VALVADEX_MONITORING = "valvadex-monitoring";
	
	private static final String RBAC_AUTHORIZATION_K8S_IO_V1 = "rbac.authorization.k8s.io/v1";
	private static final String RBAC_AUTHORIZATION_K8S_IO_V1BETA1 = "rbac.authorization.k8s.io/v1beta1";
	
	private static final String DEPLOYMENT_KUBERNETES_IO_REVISION_TEXT = "deployment.kubernetes.io/revision";
	private static final String INGRESS_TEXT = "ingress";
	private static final String NODE_TEXT = "node";
	private static final String POD_TEXT = "pod";
	private static final String CRON_JOB_TEXT = "cronJob";
	private static final String DAEMON_SET_TEXT = "daemonset";
	private static final String DEPLOYMENT_TEXT = "deployments";
	private static final String JOB_TEXT = "job";
	private static final String CUSTOM_RESOURCE_DEFINITION_TEXT = "CustomResourceDefinition";
	private static final String CUSTOM_RESOURCE_TEXT = "CustomResource";
	
	private static final String REPLICA_SET_TEXT = "replicaset";
	private static final String STATEFUL_SET_TEXT = "statefulSet";
	private static final String SERVICE_TEXT = "service";
	private static final String CONFIG_MAP_TEXT = "configMap";
	private static final String PERSISTENT_VOLUME_TEXT = "persistentvolumes";
	private static final String PVC_TEXT = "pvc";
	private static final String STORAGE_CLASS_TEXT = "storageClass";
	private static final String CLUSTER_ROLE_BINDING_TEXT = "clusterRoleBinding";
	private static final String CLUSTER_ROLE_TEXT = "clusterRole";
	private static final String ROLE_TEXT = "role";
	private static final String SERVICE_ACCOUNT_TEXT = "serviceAccount";
	private static final String ITEMS_TEXT = "items";
	private static final String ENCODING_TEXT = "charset";
	private static final String UTF8_TEXT = "utf8";
	private static final String CONTENT_TYPE_TEXT = "Content-Type";
	private static final String KUBERNETES_API_HELPER_TEXT = "KubernetesAPIHelper";
	private static final String CONTINUE_TEXT = "continue";
	private static final String METADATA_TEXT = "metadata";
	
	private static final int MAX_CONTAINERS = 1000;
	
	private static final String REPLICA_SET = "ReplicaSet";
	private static final String REPLICATION_CONTROLLER = "ReplicationController";
	private static final String NAME = "name";
	private static final String KIND = "kind";
	
	/**
	 * One below Integer.MAX_VALUE. The constructor passes it to initClient, which hands it to
	 * setReadTimeout in milliseconds, so a watch connection that waits a long time between events
	 * is not cut off by the read timeout.
	 */
	private static final int KUBERNETES_API_TIMEOUT = 2147483646;
	
	private static final String EVENT_TYPE_NORMAL = "Normal";
    /**
     * The four flags are static, so every instance shares them. run() clears the pod flag before
     * each relist and watchPod sets it once the full list has been applied, so readers can tell
     * whether allPodByWatch holds a complete listing.
     */
    private static boolean listAllPodFinishedFlag;
    private static boolean listAllPvcFinishedFlag;
    private static boolean listAllCrFinishedFlag;
    private static boolean listAllCrdFinishedFlag;
	
	private static final StringKeyLinkedMap<V1Pod> allPodReferencePVC = new StringKeyLinkedMap<V1Pod>() {

		@Override
		protected V1Pod create(String podUid) {
			return new V1Pod();
		}
	};
	/**
	 * Pod cache kept by the watch loop, keyed by metadata.uid. Entries are put on ADDED and
	 * MODIFIED and removed on DELETED, or when a relist no longer contains the UID. countCluster,
	 * getAllPod and listPodsFromCache read it.
	 */
	private static final StringKeyLinkedMap<V1Pod> allPodByWatch = new StringKeyLinkedMap<V1Pod>() {

		@Override
		protected V1Pod create(String podUid) {
			return new V1Pod();
		}

	};
	/**
	 * Endpoints cache keyed by UID. watchEndpoints clears it and refills it on every full list.
	 */
	private static final StringKeyLinkedMap<V1Endpoints> allEndpointsByWatch = new StringKeyLinkedMap<V1Endpoints>() {

		@Override
		protected V1Endpoints create(String endpointUid) {
			return new V1Endpoints();
		}

	};
	/**
	 * Service cache keyed by namespace and name joined with a hyphen, because
	 * populateServiceCacheFromWatch builds its keys that way. Example: namespace default and name
	 * web give default-web. countCluster reports the cache size as total_service_num.
	 */
	private static final StringKeyLinkedMap<V1Service> allServiceByWatch = new StringKeyLinkedMap<V1Service>() {

		@Override
		protected V1Service create(String serviceKey) {
			return new V1Service();
		}
	};
	
	/**
	 * This cache and the ones below it are keyed by metadata.uid. Each is rebuilt by a populate
	 * method that clears the map before listing, and the PV and PVC caches are also rebuilt by
	 * their watch loops. A reader during a refill may therefore see the map partly filled or
	 * empty.
	 */
	private static final StringKeyLinkedMap<V1Ingress> allIngressList = new StringKeyLinkedMap<V1Ingress>() {

		@Override
		protected V1Ingress create(String ingressUid) {
			return new V1Ingress();
		}
	};
	
	private static final StringKeyLinkedMap<V1CronJob> allCronJobList = new StringKeyLinkedMap<V1CronJob>() {

		@Override
		protected V1CronJob create(String cronJobUid) {
			return new V1CronJob();
		}
	};

	private static final StringKeyLinkedMap<V1Job> allJobList = new StringKeyLinkedMap<V1Job>() {

		@Override
		protected V1Job create(String jobUid) {
			return new V1Job();
		}
	};

	private static final StringKeyLinkedMap<V1Deployment> allDeploymentList = new StringKeyLinkedMap<V1Deployment>() {

		@Override
		protected V1Deployment create(String deploymentUid) {
			return new V1Deployment();
		}
	};
	
	private static final StringKeyLinkedMap<V1ReplicaSet> allReplicaSetList = new StringKeyLinkedMap<V1ReplicaSet>() {

		@Override
		protected V1ReplicaSet create(String replicaSetUid) {
			return new V1ReplicaSet();
		}
	};
	
	private static final StringKeyLinkedMap<V1DaemonSet> allDaemonSetList = new StringKeyLinkedMap<V1DaemonSet>() {

		@Override
		protected V1DaemonSet create(String daemonSetUid) {
			return new V1DaemonSet();
		}
	};
	
	private static final StringKeyLinkedMap<V1StatefulSet> allStatefulSetList = new StringKeyLinkedMap<V1StatefulSet>() {

		@Override
		protected V1StatefulSet create(String statefulSetUid) {
			return new V1StatefulSet();
		}
	};
	private static final StringKeyLinkedMap<V1PersistentVolume> allPersistentVolumeList = new StringKeyLinkedMap<V1PersistentVolume>() {

		@Override
		protected V1PersistentVolume create(String persistentVolumeUid) {
			return new V1PersistentVolume();
		}
	};
	private static final StringKeyLinkedMap<V1PersistentVolumeClaim> allPersistentVolumeClaimList = new StringKeyLinkedMap<V1PersistentVolumeClaim>() {

		@Override
		protected V1PersistentVolumeClaim create(String persistentVolumeClaimUid) {
			return new V1PersistentVolumeClaim();
		}
	};
	
    private static final StringKeyLinkedMap<V1CustomResourceDefinition> allCustomResourceDefinition = new StringKeyLinkedMap<V1CustomResourceDefinition>() {
        @Override
        protected V1CustomResourceDefinition create(String crdUid) {
            return new V1CustomResourceDefinition();
        }
    };
	
	/**
	 * Names of the cached CRDs, in the order they were listed. populateCustomResourceDefinition
	 * replaces it with a new list when the CRD map was non-empty; otherwise it appends to the
	 * existing list.
	 */
	public List<String> customResourceDefinitionLookup = new ArrayList<>();
	
    /**
     * populateCustomResource replaces this with the list built by listCustomResource. Each element
     * is one CRD's list response map, with crdGroup, crdPlural, crdScope, crdName and crdUid added
     * to it.
     */
    private static List<Map<String, Object>> allCustomResource = new ArrayList<>();
	
	//event watch
	private static String eventResourceVersion = null;
	private static	StringKeyLinkedMap<V1Pod> podCache = new StringKeyLinkedMap<V1Pod>();
	/**
	 * Set once by getInstance while holding the class lock.
	 */
	private static KubernetesAPIHelper instance;
	/**
	 * Per-container stats. The constructor caps this map at Configure.max_container.
	 * setNamespacedContainerStat can later swap in a different map object.
	 */
	public StringKeyLinkedMap<ContainerStat> containerStat=new StringKeyLinkedMap<ContainerStat>() {

		@Override
		protected ContainerStat create(String key) {
			return new ContainerStat();
		}
	};
	/**
	 * Shared client for every API object this class builds. It is null if initClient failed in the
	 * constructor.
	 */
	private ApiClient globalClient;
	
	/**
	 * Pod name to ReplicaSet name, rebuilt by updatePodMetadata. podReplicationcontrollerLookup
	 * and podJobLookup below are not set by the constructor, so they stay null until
	 * updatePodMetadata first runs, and their getters can return null until then.
	 */
	private MapValue podReplicasetLookup;
	
	private MapValue podReplicationcontrollerLookup;
	private MapValue podJobLookup;
	private MapValue podCronJobLookup;
	/**
	 * Namespace, then ReplicaSet name, then a parent map. setReplicaSetParentLookup builds it and
	 * getParentByReplicaset reads it. The constructor starts it as an empty map.
	 */
	private MapValue rsParentLookup;
	/**
	 * Same shape for jobs, but it stays null until setJobParentLookup runs. getParentByJob checks
	 * for that.
	 */
	private MapValue jobParentLookup;
	/**
	 * Container ID, with its runtime prefix removed, to namespace. updatePodMetadata rebuilds it.
	 */
	private MapValue coNsLookup;
	/**
	 * A missing key yields a zero decimal, so reads of a metric that was never set start from 0.
     * Unknown keys are created on first lookup as a zero DecimalValue, so getPerfValue never
     * returns null.
	 * Reading a key that is missing through intern creates it with a value of 0.
	 */
    @SuppressWarnings("serial")
    private StringKeyLinkedMap<Value> perfCache = new StringKeyLinkedMap<Value>() {
        @Override
        protected Value create(String key) {
            return new DecimalValue(0);
        };
    };
	
	
	/**
	 * Namespace, then pod name, to NodeContainerInfo. getNodeContainerByPodName reads it through
	 * intern, which makes an empty inner map for a namespace not seen before.
	 */
	private StringKeyLinkedMap<StringKeyLinkedMap<NodeContainerInfo>> namespacePodLookup = new StringKeyLinkedMap<StringKeyLinkedMap<NodeContainerInfo>>() {

		@Override
		protected StringKeyLinkedMap<NodeContainerInfo> create(String namespace) {
			return new StringKeyLinkedMap<NodeContainerInfo>();
		
		}
	};

	/**
	 * podStat, nodeStats and nodeRelevantNamespaceListMap are supplied from outside through their
	 * setters. Each stays null until its setter runs, which the iterate methods check.
	 */
	private StringKeyLinkedMap<PodStat> podStat;
	private StringKeyLinkedMap<NodeStat> nodeStats;
	private StringKeyLinkedMap<ListValue> nodeRelevantNamespaceListMap;
	/**
	 * Keyed store for setPerfMap and getPerfMap. The map has no create override, so a key is only
	 * present after a put.
	 */
	private StringKeyLinkedMap<Map<String, IntValue>> perfMapCache = new StringKeyLinkedMap<Map<String, IntValue>>();
	
	
	/**
	 * resourceVersion, resourceVersionMatch, timeoutSeconds and watch are never assigned in this
	 * class. They stay null and reach the rollout-history list calls as unset parameters.
	 */
	private String resourceVersion;
	private String resourceVersionMatch;
	private Integer timeoutSeconds;
	private Boolean watch;
	
	/**
	 * API group versions the server prefers. populateApiVersions fills it once in the constructor.
	 */
	private StringKeyLinkedMap<Boolean> apiVersions = new StringKeyLinkedMap<Boolean>();
	/**
	 * iterateHpa sets this after an ApiException. Once true, HPA reads use autoscaling/v1 for the
	 * rest of the instance's life.
	 */
	private boolean isHpaV1only;
	/**
	 * Runs once, from getInstance. Client and API-version failures are logged, not thrown, so the
	 * singleton still exists when the server cannot be reached.
	 */
	private KubernetesAPIHelper() {
		
		this.podReplicasetLookup = new MapValue();
		
		this.rsParentLookup = new MapValue();
		
		this.coNsLookup = new MapValue();
		
		try {
			globalClient = initClient(KUBERNETES_API_TIMEOUT); //set the timeout to something large
		} catch (IOException e) {
			Logger.println("KubernetesAPIHelper", e);
		}		
		
		// Needs the globalClient set in the step above. If that step failed, this call gets a null
		// client.
		try {
			populateApiVersions(globalClient, apiVersions);
		} catch (ApiException e) {
			Logger.println("KubernetesAPIHelper", e);
		}
		
		// Caps the container stat map at the configured max_container.
		containerStat.setMax(Configure.getInstance().max_container);
	}
	
	/**
	 * Asks /apis for its group list and records each group's preferred groupVersion, such as
	 * apps/v1, as a key mapped to true. Groups without a preferred version are left out. The
	 * legacy core v1 group is not part of this list.
	 */
	private void populateApiVersions(ApiClient client, StringKeyLinkedMap<Boolean> versions)
			throws ApiException {
		ApisApi api = new ApisApi(client);

		V1APIGroupList resp = api.getAPIVersions();
		if (resp != null) {
			for (V1APIGroup item : resp.getGroups()) {
				if (item.getPreferredVersion() != null) {
					versions.put(item.getPreferredVersion().getGroupVersion(), true);
				}

			}
		}

	}
	
	/**
	 * Builds the client, sets its read timeout in milliseconds and makes it the library-wide
	 * default client. Code that builds API objects without a client, such as getVersionInfo,
	 * therefore uses it too. Reading the token file or the CA file can throw IOException to the
	 * caller.
	 */
	public static ApiClient initClient(int timeout) throws IOException {
		// In-cluster configuration; the system property valvadex.kube.serviceaccount names a folder that
		// holds token and ca.crt in place of the pod's mounted service account (valvadex.kube.url, else
		// https://$KUBERNETES_SERVICE_HOST:$KUBERNETES_SERVICE_PORT).
		String sa = System.getProperty("valvadex.kube.serviceaccount");
		ApiClient client = sa == null ? Config.fromCluster() : Config.fromToken(System.getProperty("valvadex.kube.url", "https://" + System.getenv(Config.ENV_SERVICE_HOST) + ":" + System.getenv(Config.ENV_SERVICE_PORT)),
				new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(sa, "token"))).trim()).setSslCaCert(new java.io.FileInputStream(new java.io.File(sa, "ca.crt")));
		client.setReadTimeout(timeout);
		Configuration.setDefaultApiClient(client);
		return client;
	}
	
	/**
	 * Returns true only for a pod at least collect_pending_pod_threshold_time_sec old that is
	 * either in phase Pending (any case) or has a container in a waiting state. Example: with a
	 * threshold of 300, a pod created 120 seconds ago returns false whatever its phase. At 400
	 * seconds, with phase Running and one waiting container, it returns true.
	 */
	public static boolean checkIsPodStuckInPending(V1Pod pod) {
		
		// Ensure pod metadata and status are available
		if (pod.getMetadata() == null || pod.getStatus() == null ) {
			return false; // Metadata or status is missing
		}

		// Calculate the current time minus pod creation time
		long podCreatedMillis = pod.getMetadata().getCreationTimestamp().toEpochSecond() * 1000l;
		long currentTimeMillis = DateUtil.currentTime();
		long podAgeMillis = currentTimeMillis - podCreatedMillis;

		// Check if pod age exceeds the threshold
		long pendingPodThresholdTimeMillis = Configure.getInstance().collect_pending_pod_threshold_time_sec * 1000l;
		if (podAgeMillis < pendingPodThresholdTimeMillis) {
			return false; // Pod is not old enough to be considered stuck
		}

		// Check if the pod is in the "Pending" phase
		String phase = pod.getStatus().getPhase();
		if (phase != null && phase.equalsIgnoreCase("pending")) {
			return true; // Pod is stuck in Pending
		}

		// Check if any container has a waiting state (e.g., CrashLoopBackOff)
		if (pod.getStatus().getContainerStatuses() != null) {
			for (V1ContainerStatus containerStatus : pod.getStatus().getContainerStatuses()) {
				if (containerStatus.getState() != null && containerStatus.getState().getWaiting() != null) {
					return true; // Container is in a waiting state (stuck)
				}
			}
		}

		return false; // Pod is not stuck
	}
	
	/**
	 * Manual check. It lists all pods through getPodEx and prints each page's size. Calling
	 * getInstance also starts the watch thread.
	 */
	public static void main(String ar[]) {
		try {
			System.out.println("KubernetesAPIHelper.main begin");
			
			KubernetesAPIHelper.getInstance().getPodEx(null, null, new H1<V1PodList>() {

				@Override
				public void process(V1PodList a) throws Exception {
					System.out.println("POD LIST SIZE:"+a.getItems().size());
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("KubernetesAPIHelper.main end");

	}

	/**
	 * Creates the singleton lazily while holding the class lock, so it is built and started once.
	 * The thread is a daemon, so it does not keep the JVM running, and its run() starts the watch
	 * loop right away.
	 */
	public static synchronized KubernetesAPIHelper getInstance() {
		if (instance == null) {
			instance = new KubernetesAPIHelper();
			instance.setName("KubernetesAPIHelper");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}
	

	/**
	 * Lists pods in all namespaces page by page, pod_query_limit per page. Each non-null page goes
	 * to h1.process, and the continue token is followed until it is missing or empty. An
	 * ApiException is logged and ends the paging; an exception thrown from h1 reaches the caller.
	 */
	private void getPodEx(String fieldselector, String labelselector, H1<V1PodList> h1) throws Exception {
		CoreV1Api api = new CoreV1Api(this.globalClient);
		Integer limit = Configure.getInstance().pod_query_limit; // pagination default
		String _continue = null;
		try {
			while(true) {
				// Arguments in order: allowWatchBookmarks, continue token, field selector, label
				// selector and limit, followed by unset options.
				V1PodList pods = api.listPodForAllNamespaces(null, _continue, fieldselector, labelselector,limit , null, null,null, null, null);

				if(pods != null && h1 != null) {
					h1.process(pods);
				}
				
				//continue
				if(pods==null || pods.getMetadata()==null ||pods.getMetadata().getContinue()==null
						|| pods.getMetadata().getContinue().isEmpty()) {
					break;
				}
				_continue = pods.getMetadata().getContinue();
				
			}
		} catch (ApiException e) {
			ExceptionUtil.printStack(e);
		}
	}
	

/**
 * Retrieves version information for the Kubernetes API server.
 *
 * @return VersionInfo containing the version details, or null if an error occurs.
 */
public VersionInfo getVersionInfo() {
    // Built without a client, so it uses the default client that initClient set.
    VersionApi versionApi = new VersionApi();
    try {
        // Use getCode() to get version details
        return versionApi.getCode();
    } catch (ApiException e) {
        ExceptionUtil.printStack(e); // Print detailed error info
        return null;
    }
}


	  
	/**
	 * Thread body. It never returns: each round sleeps, then runs the pod list-and-watch until
	 * that returns. An exception is logged and the next round begins.
	 */
	@Override
	public void run() {
		// waitForInit blocks until configuration is ready, so the interval read next is the loaded
		// value.
		Configure conf = Configure.getInstance();
		conf.waitForInit();
		int interval = conf.kubeapi_interval;

				while (true) {
			
					// Sleeps before every round, the first included. populatePodCacheFromWatch
					// blocks while its watch runs, so a new round, with a fresh full list, starts
					// only after the watch method has returned.
					ThreadUtil.sleep(interval);
					
					try {
						Logger.green("populatePodCacheFromWatchStart");
						
						// Cleared before the relist so that readers do not treat the cache as
						// complete until watchPod sets the flag again.
						getInstance().setIsListAllPodFinished(false);
						populatePodCacheFromWatch();
					} catch (Exception e) {
						Logger.println("KubernetesAPIHelper", e);
					}
				}

	}
	
	/**
	 * Supplies the three handlers and starts watchPod with no resource version, so it lists every
	 * pod first. Added pods are cached and their volumes mapped. Modified pods only replace their
	 * cache entry. Deleted pods are dropped along with their volume mapping.
	 */
	private void populatePodCacheFromWatch() throws Exception {
		watchPod(null, null, null,
				//added
				new H1<V1Pod>() {

					@Override
					public void process(V1Pod pod) {
						if(Configure.getInstance().debug) {
							Logger.println("PPD", "added="+pod.getMetadata().getName());
						}
						allPodByWatch.put(pod.getMetadata().getUid(), pod);
						PodVolumeMapper.mapVolumeToPodAndContainer(pod);
					}
				}, 
				//modified	
				new H1<V1Pod>() {
					@Override
					public void process(V1Pod pod) {
						if(Configure.getInstance().debug) {
							Logger.println("PPD", "modified="+pod.getMetadata().getName()+"//"+pod.getMetadata().getUid());
						}
						allPodByWatch.put(pod.getMetadata().getUid(), pod);												
					}
				}, 
				
				//deleted
				new H1<V1Pod>() {

					@Override
					public void process(V1Pod pod) {
						if(Configure.getInstance().debug) {
							Logger.println("PPD", "deleted="+pod.getMetadata().getName());
						}
								
						// The relist path also passes cached pods here. A pod without metadata or
						// a UID has no key to remove.
						if(pod.getMetadata() == null || StringUtil.isEmpty(pod.getMetadata().getUid())) {
							return;
						}
						
						String podUid=pod.getMetadata().getUid();
						
						
						allPodByWatch.remove(podUid);
						PodVolumeMapper.removeMappingForDeletedPod(podUid);
						
					}
				});
		
		
	
	}

	/**
	 * Recounts, from the pod and service caches, the cluster totals that the master count pack
	 * reports: containers and their images, nodes that run pods, and services.
	 */
	private static synchronized void countCluster() {
		KubeApiProxy proxy = KubeApiProxy.getInstance();
		StringIntLinkedMap images = new StringIntLinkedMap();
		java.util.Set<String> hosts = new java.util.HashSet<String>();
		int containers = 0;
		// Example: two cached pods, each with two containers of image app:1 on node n1, give 2
		// pods, 4 containers, 1 host and images {app:1 -> 4}. A pod with no spec still counts
		// toward the pod total, which is the cache size, but adds no containers or host.
		for (Enumeration<V1Pod> pods = allPodByWatch.values(); pods.hasMoreElements();) {
			V1PodSpec spec = pods.nextElement().getSpec();
			if (spec == null) {
				continue;
			}
			if (spec.getNodeName() != null) {
				hosts.add(spec.getNodeName());
			}
			for (V1Container c : spec.getContainers()) {
				containers++;
				images.add(c.getImage(), 1);
			}
		}
		// All five totals are written together under the class lock. watchPod and watchService
		// both reach this method after changes.
		proxy.total_pod_num = allPodByWatch.size();
		proxy.total_container_num = containers;
		proxy.total_host_num = hosts.size();
		proxy.total_service_num = allServiceByWatch.size();
		proxy.imageCnt = images;
	}
	
	

	/**
	 * Runs until an IOException or another unexpected exception ends it. With no known version, it
	 * lists every pod, replays each through onAdded, removes cached pods the list lacks, marks the
	 * pod list finished and recounts; then it watches from the list's resource version. An ERROR
	 * event, an unknown event or an ApiException clears the version, so the next pass lists again.
	 */
	private void watchPod(String fieldselector, String labelselector, String lastKnownResourceVersion, H1<V1Pod> onAdded, H1<V1Pod> onModified,
			H1<V1Pod> onDeleted) {
		if(Configure.getInstance().debug) {
			Logger.green("WCP","watchPod-start");
		}
		try {
			CoreV1Api api = new CoreV1Api(this.globalClient);
			while (true) {
				
				if(Configure.getInstance().debug) {
					Logger.green("WCP","watchPod-while");
				}
				if (lastKnownResourceVersion == null) {
					if(Configure.getInstance().debug) {
						Logger.green("WCP","lastKnownResourceVersion="+lastKnownResourceVersion);
					}
					
					// full list first, then watch from its resource version
					V1PodList podList = api.listPodForAllNamespaces(null, null, fieldselector, labelselector, null, null, null, null, null, false);
					V1ListMeta v1ListMeta = podList.getMetadata();
					if (v1ListMeta != null) {
						lastKnownResourceVersion = v1ListMeta.getResourceVersion();
					}

					// UIDs seen in this list, used below to find cached pods that disappeared
					// while no watch was running.
					java.util.Set<String> listed = new java.util.HashSet<String>();
					for (V1Pod item : podList.getItems()) {
						onAdded.process(item);
						listed.add(item.getMetadata().getUid());
					}
					// A pod deleted while no watch ran is not listed: it goes as a deleted one does.
					for (String podUid : allPodByWatch.keyArray()) {
						if (!listed.contains(podUid)) {
							onDeleted.process(allPodByWatch.get(podUid));
						}
					}
					
					// Set only after the whole list and the reconciliation have been applied.
					KubernetesAPIHelper.listAllPodFinishedFlag=true;
					countCluster();
				}
				if(Configure.getInstance().debug) {
					Logger.green("WCP","watchPod-createWatch");
				}
				// try-with-resources closes the watch connection when the stream ends or an
				// exception leaves the block. The call passes watch=true and the resource version;
				// when the stream ends, the outer loop starts over.
				try (Watch<V1Pod> watch = Watch.createWatch(this.globalClient,
						api.listPodForAllNamespacesCall(null, null, fieldselector, labelselector,
								null, null, lastKnownResourceVersion, null, null, true, null),
						new TypeToken<Watch.Response<V1Pod>>(){}.getType())) {
					for (Watch.Response<V1Pod> event : watch) {
						V1Pod pod = event.object;
						switch (event.type) {
						case "ADDED": {
							onAdded.process(pod);
							break;
						}
						case "MODIFIED": {
							onModified.process(pod);
							break;
						}
						case "DELETED": {
							onDeleted.process(pod);
							break;
						}
						case "ERROR": {
							if(Configure.getInstance().debug) {
								Logger.red("POD-ETE//event.type="+event.type);
								Logger.red("POD-ETE//event.status.getMessage()="+event.status.getMessage());
							}
							// Clearing the version does not stop this loop. It makes the next
							// outer pass relist once the stream has ended.
							lastKnownResourceVersion = null;
							break;
						}
						default: {
							if(Configure.getInstance().debug) {
								Logger.red("POD-Unknown event type="+event.type);
								Logger.red("POD-Unknown event details="+event.object);
							}
							lastKnownResourceVersion = null;
							break;
						}
						}
						// Recounts after every event, ERROR included.
						countCluster();
					}


				} catch (ApiException ex) {
					if(Configure.getInstance().debug) {
						Logger.green("WCPAPI","API Exception: message="+ex.getMessage()+"code="+ex.getCode());
					}
					lastKnownResourceVersion=null;
				} catch (IOException ex) {
					if(Configure.getInstance().debug) {
						Logger.green("WCPIO","IOException: message="+ex.getMessage());
					}
					return;
				}


			}
		} catch (Exception ex) {
			if(Configure.getInstance().debug) {
				Logger.green("WCPEX","Exception: message="+ex.getMessage());
			}
		}

	}

    /**
     * These accessors read and write the static flags, so any instance sees the same values.
     */
    public boolean isListAllPodFinished() {
        return listAllPodFinishedFlag;
    }
    public boolean isListAllCrFinished() {
        return listAllCrFinishedFlag;
    }
    public boolean isListAllCrdFinished() {
        return listAllCrdFinishedFlag;
    }

    public void setIsListAllCrdFinished(boolean isListAllCrdFinished) {
        listAllCrdFinishedFlag = isListAllCrdFinished;

    }
    public void setIsListAllCrFinished(boolean isListAllCrFinished) {
        listAllCrFinishedFlag = isListAllCrFinished;

    }
    public void setIsListAllPodFinished(boolean isListAllPodFinished) {
        listAllPodFinishedFlag = isListAllPodFinished;

    }
    public boolean isListAllPvcFinished() {
        return listAllPvcFinishedFlag;
    }
    public void setIsListAllPvcFinished(boolean isListAllPvcFinished) {
        listAllPvcFinishedFlag = isListAllPvcFinished;
    }

    public StringKeyLinkedMap<V1Endpoints> getAllEndpoints() {
        return allEndpointsByWatch;
    }

    public StringKeyLinkedMap<V1Ingress> getAllIngress() {
        return allIngressList;
    }

    public StringKeyLinkedMap<V1PersistentVolume> getAllPersistentVolume() {
        return allPersistentVolumeList;
    }

    public StringKeyLinkedMap<V1PersistentVolumeClaim> getAllPersistentVolumeClaim() {
        return allPersistentVolumeClaimList;
    }

    public StringKeyLinkedMap<V1Service> getAllService() {
        return allServiceByWatch;
    }

    public StringKeyLinkedMap<V1Deployment> getAllDeployment() {
        return allDeploymentList;
    }

    public StringKeyLinkedMap<V1CronJob> getAllCronJob() {
        return allCronJobList;
    }
    public StringKeyLinkedMap<V1Job> getAllJob() {
        return allJobList;
    }

    public StringKeyLinkedMap<V1CustomResourceDefinition> getAllCustomResourceDefinition() {
        return allCustomResourceDefinition;
    }

    public List<Map<String, Object>> getAllCustomResource() {
        return allCustomResource;
    }

    /**
     * listCustomResource calls the handler after each CRD it does not skip, each time with the
     * same growing list, so allCustomResource ends as the merged list for all CRDs. With no cached
     * CRD, or none that is read with items, the handler never runs and the Cr flag keeps its old
     * value.
     */
    public void populateCustomResource() throws Exception {
        listCustomResource(new H1<List<Map<String,Object>>>() {
            @Override
            public void process(List<Map<String, Object>> crListObjectMerged){
                allCustomResource = crListObjectMerged;
                // This sets the Cr flag, not the Crd flag. The Crd flag is only changed through
                // its own setter.
                setIsListAllCrFinished(true);
            }
        });
    }

    public StringKeyLinkedMap<V1ReplicaSet> getAllReplicaSetList() {
        return allReplicaSetList;
    }

    public StringKeyLinkedMap<V1DaemonSet> getAllDaemonSetList() {
        return allDaemonSetList;
    }

    public StringKeyLinkedMap<V1StatefulSet> getAllStatefulSetList() {
        return allStatefulSetList;
    }


    /**
     * Rebuilds the CRD cache and the name lookup from one unpaged list. listCustomResource,
     * getCustomResource and sendAllCustomResourceManifest read this cache, so they find nothing
     * until it is filled. A CRD without metadata is dropped.
     */
    public void populateCustomResourceDefinition() throws Exception {
        if (!allCustomResourceDefinition.isEmpty()) {
            allCustomResourceDefinition.clear();
            customResourceDefinitionLookup = new ArrayList<>();
        }
        listCustomResourceDefinition(new H1<V1CustomResourceDefinition>() {
            @Override
            public void process(V1CustomResourceDefinition v1CustomResourceDefinition) throws Exception {
                V1ObjectMeta customResourceDefinitionMeta = v1CustomResourceDefinition.getMetadata();
                if (customResourceDefinitionMeta != null) {
                    allCustomResourceDefinition.put(customResourceDefinitionMeta.getUid(), v1CustomResourceDefinition);
                    customResourceDefinitionLookup.add(customResourceDefinitionMeta.getName());
                }
            }
        });
    }

    /**
     * Keeps only deployments that have metadata, status, spec and a creation timestamp; others are
     * skipped without a log. If the list fails, listDeployments logs it and the cache stays empty
     * until the next call.
     */
    public void populateDeploymentCache() throws Exception {
        if (!allDeploymentList.isEmpty()) {
            allDeploymentList.clear();
        }
        listDeployments(new H1<V1Deployment>() {
            @Override
            public void process(V1Deployment v1Deployment) {
                if (v1Deployment.getMetadata() != null && v1Deployment.getStatus() != null
                        && v1Deployment.getSpec() != null
                        && v1Deployment.getMetadata().getCreationTimestamp() != null) {
                    allDeploymentList.put(v1Deployment.getMetadata().getUid(), v1Deployment);

                }
            }
        });
    }

    /**
     * Clears and refills the job cache. A failed list is logged inside listJobs, and the cache
     * stays empty until the next call.
     */
    public void populateJobCache() throws Exception {
        if (!allJobList.isEmpty()) {
            allJobList.clear();
        }
        listJobs(new H1<V1Job>() {
            @Override
            public void process(V1Job v1Job) throws Exception {
                V1ObjectMeta jobMeta = v1Job.getMetadata();
                if (jobMeta != null) {
                    allJobList.put(jobMeta.getUid(), v1Job);
                }
            }
        });
    }


    /**
     * Clears and refills the CronJob cache the same way, via listCronJob. Items without metadata
     * are skipped.
     */
    public void populateCronJobCache() throws Exception {
        if (!allCronJobList.isEmpty()) {
            allCronJobList.clear();
        }
        listCronJob(new H1<V1CronJob>() {
            @Override
            public void process(V1CronJob v1CronJob) throws Exception {
                V1ObjectMeta cronJobMeta = v1CronJob.getMetadata();
                if (cronJobMeta != null) {
                    allCronJobList.put(cronJobMeta.getUid(), v1CronJob);
                }
            }
        });
    }

    /**
     * Clears and refills the ingress cache from one unpaged list in all namespaces.
     */
    public void populateIngressCache() throws Exception {
        if (!allIngressList.isEmpty()) {
            allIngressList.clear();
        }
        listIngress(new H1<V1Ingress>() {
            @Override
            public void process(V1Ingress v1Ingress) throws Exception {
                V1ObjectMeta ingressMeta = v1Ingress.getMetadata();
                if (ingressMeta != null) {
                    allIngressList.put(ingressMeta.getUid(), v1Ingress);

                }
            }
        });
    }

    /**
     * Clears and refills the PV cache from one full list. The PV watch in watchPersistentVolume
     * writes to the same map.
     */
    public void populatePersistentVolumeCache() throws Exception {
        if (!allPersistentVolumeList.isEmpty()) {
            allPersistentVolumeList.clear();
        }
        listPersistentVolume(new H1<V1PersistentVolume>() {
            @Override
            public void process(V1PersistentVolume v1PersistentVolume) throws Exception {
                V1ObjectMeta persistentVolumeMeta = v1PersistentVolume.getMetadata();
                if (persistentVolumeMeta != null) {
                    allPersistentVolumeList.put(persistentVolumeMeta.getUid(), v1PersistentVolume);

                }
            }
        });
    }

    /**
     * Clears and refills the ReplicaSet cache. listReplicas logs every exception itself, so a
     * failure part-way through leaves whatever was added before it.
     */
    public void populateReplicaSetCache() throws Exception {
        if (!allReplicaSetList.isEmpty()) {
            allReplicaSetList.clear();
        }
        listReplicas(new H1<V1ReplicaSet>() {
            @Override
            public void process(V1ReplicaSet v1ReplicaSet) throws Exception {
                V1ObjectMeta v1ReplicaSetMeta = v1ReplicaSet.getMetadata();
                if (v1ReplicaSetMeta != null) {
                    allReplicaSetList.put(v1ReplicaSetMeta.getUid(), v1ReplicaSet);

                }
            }
        });
    }

    /**
     * Clears and refills the StatefulSet cache from listStatefulSet.
     */
    public void populateStatefulSetCache() throws Exception {
        if (!allStatefulSetList.isEmpty()) {
            allStatefulSetList.clear();
        }
        listStatefulSet(new H1<V1StatefulSet>() {
            @Override
            public void process(V1StatefulSet v1StatefulSet) throws Exception {
                V1ObjectMeta v1StatefulSetMeta = v1StatefulSet.getMetadata();
                if (v1StatefulSetMeta != null) {
                    allStatefulSetList.put(v1StatefulSetMeta.getUid(), v1StatefulSet);

                }
            }
        });
    }

    /**
     * Clears and refills the DaemonSet cache. listDaemonSets logs every exception itself, so this
     * method does not throw because of a failed list.
     */
    public void populateDaemonSetCache() throws Exception {
        if (!allDaemonSetList.isEmpty()) {
            allDaemonSetList.clear();
        }
        listDaemonSets(new H1<V1DaemonSet>() {
            @Override
            public void process(V1DaemonSet v1DaemonSet) throws Exception {
                V1ObjectMeta v1DaemonSetMeta = v1DaemonSet.getMetadata();
                if (v1DaemonSetMeta != null) {
                    allDaemonSetList.put(v1DaemonSetMeta.getUid(), v1DaemonSet);

                }
            }
        });
    }

    /**
     * One unpaged list of ingresses in all namespaces, with each item passed to handler.process.
     * An ApiException is logged; an exception from the handler reaches the caller.
     */
    public void listIngress(H1<V1Ingress> handler) throws Exception {
        NetworkingV1Api api = new NetworkingV1Api(globalClient);
        try {
            V1IngressList v1ingressList = api.listIngressForAllNamespaces(null, null, null, null, null, null, null,
                    null, null, null);
            if (v1ingressList != null) {
                for (V1Ingress ingress : v1ingressList.getItems()) {
                    handler.process(ingress);
                }
            }
        } catch (ApiException e) {
            ExceptionUtil.printStack(e);
        }
    }

    /**
     * For each cached CRD, reads its group, the name of its first listed version, plural, scope
     * and name, then lists that resource cluster-wide. A CRD whose spec cannot be read, or whose
     * list has no items, is skipped; a failed list is logged in debug mode. Non-empty lists are
     * tagged with the CRD fields and appended to one merged list, which goes to handler.process
     * after each CRD that is not skipped.
     */
    public void listCustomResource(H1<List<Map<String,Object>>> handler) throws Exception{
        CustomObjectsApi customObjectsApi = new CustomObjectsApi(globalClient);
        List<Map<String,Object>> crListObjectMerged = new ArrayList<>();
        String crdUid;
        String group;
        String version;
        String plural;
        String scope;
        String crdName;

        StringKeyLinkedMap<V1CustomResourceDefinition> v1CustomResourceDefinitionStringKeyLinkedMap = getAllCustomResourceDefinition();
        Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<V1CustomResourceDefinition>> entries = v1CustomResourceDefinitionStringKeyLinkedMap.entries();
        while (entries.hasMoreElements()) {
            StringKeyLinkedMap.StringKeyLinkedEntry<V1CustomResourceDefinition> v1CustomResourceDefinitionStringKeyLinkedEntry = entries.nextElement();
            V1CustomResourceDefinition crd = v1CustomResourceDefinitionStringKeyLinkedEntry.getValue();
            try {
                crdUid = crd.getMetadata().getUid();
                group = crd.getSpec().getGroup();
                // Uses index 0 of the versions list, whichever version is marked as served or
                // stored.
                version = crd.getSpec().getVersions().get(0).getName();
                plural = crd.getSpec().getNames().getPlural();
                scope = crd.getSpec().getScope();
                crdName = crd.getMetadata().getName();
            } catch (Exception e) {
                Logger.println("KubernetesAPIHelper.listCustomResource: " + e.getMessage());
                continue;
            }
            try {
                // The cluster path also lists resources from every namespace, so namespaced and
                // cluster-scoped kinds share this call.
                Object crListObject = customObjectsApi.listClusterCustomObject(group, version, plural, null, null, null, null, null, null, null, null, null, null);
                Map<String,Object> crListMap = ((Map<String, Object>) crListObject);

                List<Map<String, Object>> items = (List<Map<String, Object>>) crListMap.get("items");
                if(items.isEmpty()){
                    continue;
                }
                // These extra keys sit beside the server's items and metadata and record which CRD
                // the list came from.
                crListMap.put("crdGroup",group);
                crListMap.put("crdPlural", plural);
                crListMap.put("crdScope", scope);
                crListMap.put("crdName", crdName);
                crListMap.put("crdUid", crdUid);
                crListObjectMerged.add(crListMap);
            } catch (ApiException e) {
                if (Configure.getInstance().debug) {
                    Logger.println("errorCode=" + e.getCode() + "//responseBody=" + e.getResponseBody() + "//message=" + e.getMessage());
                }
            }
            handler.process(crListObjectMerged);
        }
    }

    /**
     * One unpaged CRD list from apiextensions v1. Every exception, including one thrown by the
     * handler, is logged and swallowed here.
     */
    public void listCustomResourceDefinition(H1<V1CustomResourceDefinition> handler) throws Exception {
        ApiextensionsV1Api api = new ApiextensionsV1Api(globalClient);

        try {
            V1CustomResourceDefinitionList v1CustomResourceDefinitionList = api.listCustomResourceDefinition(null, null,
                    null, null, null, null, null, null, null, null);
            for(V1CustomResourceDefinition v1CustomResourceDefinition: v1CustomResourceDefinitionList.getItems()){
                handler.process(v1CustomResourceDefinition);
            }
        } catch (ApiException e) {
            Logger.println("listCustomResourceDefinition//ApiException occurred");
            Logger.println("HTTP Status Code: " + e.getCode());
            Logger.println("Response Headers: " + e.getResponseHeaders());
            Logger.println("Response Body: " + e.getResponseBody());
            ExceptionUtil.printStack(e);

        }catch (Exception e){
            Logger.println("listCustomResourceDefinition//Unexpected error" + e.toString());
        }
    }

    /**
     * One unpaged list of persistent volumes, with each item passed to handler.process. An
     * ApiException is logged.
     */
    public void listPersistentVolume(H1<V1PersistentVolume> handler) throws Exception {
        CoreV1Api api = new CoreV1Api(globalClient);
        try {
            V1PersistentVolumeList v1PersistentVolume = api.listPersistentVolume(null, null, null, null, null, null,
                    null, null, null, null);
            if (v1PersistentVolume != null) {
                for (V1PersistentVolume persistentVolume : v1PersistentVolume.getItems()) {
                    handler.process(persistentVolume);
                }
            }
        } catch (ApiException e) {
            ExceptionUtil.printStack(e);
        }
    }

    /**
     * Starts the endpoints watch from a full list with no selectors. Added and modified endpoints
     * replace the entry for their UID; a deleted one without a UID is ignored.
     */
    public void populateEndpointsCacheFromWatch() {

        String fieldSelector = null;

        String labelSelector = null;

        String lastKnownResourceVersion = null;

        watchEndpoints(fieldSelector, labelSelector, lastKnownResourceVersion,
                new H1<V1Endpoints>() {
                    @Override
                    public void process(V1Endpoints endpoint) {
                        allEndpointsByWatch.put(endpoint.getMetadata().getUid(), endpoint);
                    }
                },
                new H1<V1Endpoints>() {
                    @Override
                    public void process(V1Endpoints endpoint) {
                        allEndpointsByWatch.put(endpoint.getMetadata().getUid(), endpoint);
                    }
                },
                new H1<V1Endpoints>() {
                    @Override
                    public void process(V1Endpoints endpoint) {
                        if (endpoint.getMetadata() == null || StringUtil.isEmpty(endpoint.getMetadata().getUid())) {
                            return;
                        }
                        allEndpointsByWatch.remove(endpoint.getMetadata().getUid());
                    }

                });
    }

    //EndPoint

    public void watchEndpoints(
            String fieldSelector, String labelSelector, String lastKnownResourceVersion,
            H1<V1Endpoints> onAdded, H1<V1Endpoints> onModified, H1<V1Endpoints> onDeleted) {
        // Same cycle as watchPod: a full list clears the cache and replays each item through
        // onAdded, then a watch starts from the list's version. An ERROR or unknown event, or an
        // ApiException, leads to a relist; an IOException or any other exception ends the method.
        try {
            CoreV1Api api = new CoreV1Api(globalClient);

            while (true) {
                if (lastKnownResourceVersion == null) {
                    V1EndpointsList v1EndpointsList = api.listEndpointsForAllNamespaces(
                            null, null, fieldSelector, labelSelector,
                            null, null, null, null, null, false);

                    V1ListMeta v1ListMeta = v1EndpointsList.getMetadata();
                    if (v1ListMeta != null) lastKnownResourceVersion = v1ListMeta.getResourceVersion();

                    // Every listed endpoint is reported as added, into a cache emptied first, so
                    // one deleted while no watch ran does not stay.
                    allEndpointsByWatch.clear();
                    for (V1Endpoints endpoints : v1EndpointsList.getItems()) {
                        onAdded.process(endpoints);
                    }
                }

                try (Watch<V1Endpoints> watch = Watch.createWatch(
                        globalClient,
                        api.listEndpointsForAllNamespacesCall(null, null, fieldSelector, labelSelector, null, null, lastKnownResourceVersion, null, null, true, null),
                        new TypeToken<Watch.Response<V1Endpoints>>() {}.getType())) {
                    for (Watch.Response<V1Endpoints> event : watch) {
                        V1Endpoints endpoint = event.object;
                        switch (event.type) {
                            case "ADDED":
                                onAdded.process(endpoint);
                                break;
                            case "MODIFIED":
                                onModified.process(endpoint);
                                break;
                            case "DELETED":
                                onDeleted.process(endpoint);
                                break;
                            case "ERROR":
                                if(Configure.getInstance().debug) {
                                    Logger.red("watchEndpoints-Error//event.type=" + event.type);
                                    Logger.red("watchEndpoints-Error//event.status.getMessage()=" + event.status.getMessage());
                                }
                                lastKnownResourceVersion = null;
                                break;
                            default:
                                if (Configure.getInstance().debug) {
                                    Logger.red("watchEndpoints-Unknown event type=" + event.type);
                                    Logger.red("watchEndpoints-Unknown event details=" + event.object);
                                }
                                lastKnownResourceVersion = null;
                        }
                    }
                } catch (ApiException ex) {
                    // An ApiException clears the version so that the next pass lists again.
                    Logger.println("watchEndpoints", 600, "API Exception: message=" + ex.getMessage() + "code=" + ex.getCode());
                    lastKnownResourceVersion = null;
                } catch (IOException ex) {
                    // An IOException breaks out of the loop and the method returns. The cache
                    // keeps its last state.
                    Logger.println("watchEndpoints", 600, "IOException: message=" + ex.getMessage());
                    break;
                }
            }

        } catch (Exception e) {
            Logger.println("watchEndpoints", 600, "Exception: message=" + e.getMessage() + "/stack=" + Arrays.toString(e.getStackTrace()));
        }

    }
    /**
     * Keys are namespace, a hyphen and the name. The delete handler removes by that same key, so
     * all three handlers have to build it identically.
     */
    public void populateServiceCacheFromWatch() {
        String fieldSelector = null;
        String labelSelector = null;
        String lastKnownResourceVersion = null;

        watchService(fieldSelector,
                labelSelector,
                lastKnownResourceVersion,
                new H1<V1Service>() {
                    public void process(V1Service service) {
                        String serviceKey = StringUtil.join("-", new String[]{service.getMetadata().getNamespace(), service.getMetadata().getName()});
                        allServiceByWatch.put(serviceKey, service);
                    }
                }, new H1<V1Service>() {
                    public void process(V1Service service) {
                        String serviceKey = StringUtil.join("-", new String[]{service.getMetadata().getNamespace(), service.getMetadata().getName()});
                        allServiceByWatch.put(serviceKey, service);
                    }
                }, new H1<V1Service>() {
                    public void process(V1Service service) {
                        String serviceKey = StringUtil.join("-", new String[]{service.getMetadata().getNamespace(), service.getMetadata().getName()});
                        allServiceByWatch.remove(serviceKey);
                    }
                });
    }

    /**
     * Lists and watches services in all namespaces. The full list clears the cache, skips services
     * missing a namespace or name, and recounts cluster totals; every watch event is also followed
     * by a recount. An ERROR or unknown event, or an ApiException, forces a relist; an IOException
     * ends the method.
     */
    public void watchService(
            String fieldSelector, String labelSelector, String lastKnownResourceVersion,
            H1<V1Service> onAdded, H1<V1Service> onModified, H1<V1Service> onDeleted) {
        try {
            CoreV1Api api = new CoreV1Api(globalClient);


            while (true) {
                if (lastKnownResourceVersion == null) {
                    V1ServiceList serviceList = api.listServiceForAllNamespaces(null, null, fieldSelector, labelSelector, null, null, null, null, null, false);

                    V1ListMeta v1ListMeta = serviceList.getMetadata();
                    if (v1ListMeta != null) lastKnownResourceVersion = v1ListMeta.getResourceVersion();

                    allServiceByWatch.clear(); // a service deleted while no watch ran is not listed again
                    for (V1Service service : serviceList.getItems()) {

                        if (service.getMetadata() == null || service.getMetadata().getNamespace() == null || service.getMetadata().getName() == null) {
                            continue;
                        }

                        onAdded.process(service);
                    }
                    countCluster();
                }

                try (Watch<V1Service> watch = Watch.createWatch(
                        globalClient,
                        api.listServiceForAllNamespacesCall(null, null, fieldSelector, labelSelector, null, null, lastKnownResourceVersion, null, null, true, null),
                        new TypeToken<Watch.Response<V1Service>>() {
                        }.getType())) {
                    for (Watch.Response<V1Service> event : watch) {
                        V1Service service = event.object;
                        // Services without a namespace or name are skipped. The callbacks build
                        // their key from exactly those two fields and would fail on a null. An
                        // ERROR event carries no object and goes on to its branch.
                        if (service != null && (service.getMetadata() == null || service.getMetadata().getNamespace() == null || service.getMetadata().getName() == null)) {
                            continue;
                        }

                        switch (event.type) {
                            case "ADDED":
                                onAdded.process(service);
                                break;
                            case "MODIFIED":
                                onModified.process(service);
                                break;
                            case "DELETED":
                                onDeleted.process(service);
                                break;
                            case "ERROR":
                                if (Configure.getInstance().debug) {
                                    Logger.red("service-ETE//event.type=" + event.type);
                                    Logger.red("service-ETE//event.status.getMessage()=" + event.status.getMessage());
                                }
                                lastKnownResourceVersion = null;
                                break;
                            default:
                                if (Configure.getInstance().debug) {
                                    Logger.red("service-Unknown event type=" + event.type);
                                    Logger.red("service-Unknown event details=" + event.object);
                                }
                                lastKnownResourceVersion = null;
                        }
                        countCluster();
                    }
                } catch (ApiException ex) {

                    Logger.println("WatchService", 600, "API Exception: message=" + ex.getMessage() + "code=" + ex.getCode());
                    lastKnownResourceVersion = null;
                } catch (IOException ex) {
                    Logger.println("WatchService", 600, "IOException: message=" + ex.getMessage());
                    break;
                }
            }

        } catch (Exception e) {
            Logger.println("WatchService", 600, "Exception: message=" + e.getMessage());
        }
    }

    /**
     * Claim handlers keyed by UID. Added and modified claims replace their entry; deleted ones are
     * removed.
     */
    public void populatePersistentVolumeClaimCacheFromWatch() {
        String fieldSelector = null;
        String labelSelector = null;
        String lastKnownResourceVersion = null;

        watchPersistentVolumeClaim(fieldSelector,
                labelSelector,
                lastKnownResourceVersion,
                new H1<V1PersistentVolumeClaim>() {
                    public void process(V1PersistentVolumeClaim pvc) {
                        String pvcKey = pvc.getMetadata().getUid();
                        allPersistentVolumeClaimList.put(pvcKey, pvc);
                    }
                }, new H1<V1PersistentVolumeClaim>() {
                    public void process(V1PersistentVolumeClaim pvc) {
                        String pvcKey = pvc.getMetadata().getUid();
                        allPersistentVolumeClaimList.put(pvcKey, pvc);
                    }
                }, new H1<V1PersistentVolumeClaim>() {
                    public void process(V1PersistentVolumeClaim pvc) {
                        String pvcKey = pvc.getMetadata().getUid();
                        allPersistentVolumeClaimList.remove(pvcKey);
                    }
                });
    }

    /**
     * Same list-then-watch cycle for claims in all namespaces. Items without a namespace or name
     * are skipped, both when listing and when watching.
     */
    public void watchPersistentVolumeClaim(
            String fieldSelector, String labelSelector, String lastKnownResourceVersion,
            H1<V1PersistentVolumeClaim> onAdded, H1<V1PersistentVolumeClaim> onModified, H1<V1PersistentVolumeClaim> onDeleted) {

        try {
            CoreV1Api api = new CoreV1Api(globalClient);

            while (true) {
                if (lastKnownResourceVersion == null) {
                    V1PersistentVolumeClaimList persistentVolumeClaimList = api.listPersistentVolumeClaimForAllNamespaces(null, null, fieldSelector, labelSelector, null, null, null, null, null, false);

                    V1ListMeta v1ListMeta = persistentVolumeClaimList.getMetadata();
                    if (v1ListMeta != null) lastKnownResourceVersion = v1ListMeta.getResourceVersion();

                    allPersistentVolumeClaimList.clear(); // a claim deleted while no watch ran is not listed again
                    for (V1PersistentVolumeClaim persistentVolumeClaim : persistentVolumeClaimList.getItems()) {

                        if (persistentVolumeClaim.getMetadata() == null || persistentVolumeClaim.getMetadata().getNamespace() == null || persistentVolumeClaim.getMetadata().getName() == null) {
                            continue;
                        }

                        onAdded.process(persistentVolumeClaim);
                    }
                    // Set after the full list is applied. Nothing in this class clears it again,
                    // so it only shows that a first claim list has completed.
                    setIsListAllPvcFinished(true);
                }

                try (Watch<V1PersistentVolumeClaim> watch = Watch.createWatch(
                        globalClient,
                        api.listPersistentVolumeClaimForAllNamespacesCall(null, null, fieldSelector, labelSelector, null, null, lastKnownResourceVersion, null, null, true, null),
                        new TypeToken<Watch.Response<V1PersistentVolumeClaim>>() {
                        }.getType())) {
                    for (Watch.Response<V1PersistentVolumeClaim> event : watch) {
                        V1PersistentVolumeClaim persistentVolumeClaim = event.object;

                        if (persistentVolumeClaim != null && (persistentVolumeClaim.getMetadata() == null || persistentVolumeClaim.getMetadata().getNamespace() == null || persistentVolumeClaim.getMetadata().getName() == null)) {
                            continue;
                        }

                        switch (event.type) {
                            case "ADDED":
                                onAdded.process(persistentVolumeClaim);
                                break;
                            case "MODIFIED":
                                onModified.process(persistentVolumeClaim);
                                break;
                            case "DELETED":
                                onDeleted.process(persistentVolumeClaim);
                                break;
                            case "ERROR":
                                if (Configure.getInstance().debug) {
                                    Logger.red("persistentVolumeClaim-ETE//event.type=" + event.type);
                                    Logger.red("persistentVolumeClaim-ETE//event.status.getMessage()=" + event.status.getMessage());
                                }
                                lastKnownResourceVersion = null;
                                break;
                            default:
                                if (Configure.getInstance().debug) {
                                    Logger.red("persistentVolumeClaim-Unknown event type=" + event.type);
                                    Logger.red("persistentVolumeClaim-Unknown event details=" + event.object);
                                }
                                lastKnownResourceVersion = null;
                        }
                    }
                } catch (ApiException ex) {
                    Logger.println("WatchPersistentVolumeClaim", 600, "API Exception: message=" + ex.getMessage() + "code=" + ex.getCode());
                    lastKnownResourceVersion = null;
                } catch (IOException ex) {
                    Logger.println("WatchPersistentVolumeClaim", 600, "IOException: message=" + ex.getMessage());
                    break;
                }
            }

        } catch (Exception e) {
            Logger.println("WatchPersistentVolumeClaim", 600, "Exception: message=" + e.getMessage());
        }

    }

    /**
     * PV handlers keyed by UID, in the same way as the claim handlers.
     */
    public void populatePersistentVolumeCacheFromWatch() {
        String fieldSelector = null;
        String labelSelector = null;
        String lastKnownResourceVersion = null;

        watchPersistentVolume(fieldSelector,
                labelSelector,
                lastKnownResourceVersion,

                new H1<V1PersistentVolume>() {
                    public void process(V1PersistentVolume pv) {
                        String pvKey = pv.getMetadata().getUid();
                        allPersistentVolumeList.put(pvKey, pv);
                    }
                }, new H1<V1PersistentVolume>() {
                    public void process(V1PersistentVolume pv) {
                        String pvKey = pv.getMetadata().getUid();
                        allPersistentVolumeList.put(pvKey, pv);
                    }
                }, new H1<V1PersistentVolume>() {
                    public void process(V1PersistentVolume pv) {
                        String pvKey = pv.getMetadata().getUid();
                        allPersistentVolumeList.remove(pvKey);
                    }
                });
    }

    /**
     * Same cycle for persistent volumes, which are cluster-scoped, so an item only needs a name.
     */
    public void watchPersistentVolume(
            String fieldSelector, String labelSelector, String lastKnownResourceVersion,
            H1<V1PersistentVolume> onAdded, H1<V1PersistentVolume> onModified, H1<V1PersistentVolume> onDeleted) {

        try {
            CoreV1Api api = new CoreV1Api(globalClient);

            while (true) {
                if (lastKnownResourceVersion == null) {
                    V1PersistentVolumeList persistentVolumeList = api.listPersistentVolume(null, null, fieldSelector, labelSelector, null, null, null, null, null, false);
                    V1ListMeta v1ListMeta = persistentVolumeList.getMetadata();
                    if (v1ListMeta != null) lastKnownResourceVersion = v1ListMeta.getResourceVersion();

                    allPersistentVolumeList.clear(); // a volume deleted while no watch ran is not listed again
                    for (V1PersistentVolume persistentVolume : persistentVolumeList.getItems()) {
                        // persistent volumes are cluster-scoped and carry no namespace
                        if (persistentVolume.getMetadata() == null || persistentVolume.getMetadata().getName() == null) {
                            continue;
                        }
                        onAdded.process(persistentVolume);
                    }

                }

                try (Watch<V1PersistentVolume> watch = Watch.createWatch(
                        globalClient,
                        api.listPersistentVolumeCall(null, null, null, fieldSelector, null, null, lastKnownResourceVersion, null, null, true, null),
                        new TypeToken<Watch.Response<V1PersistentVolume>>() {
                        }.getType())) {
                    for (Watch.Response<V1PersistentVolume> event : watch) {
                        V1PersistentVolume persistentVolume = event.object;

                        if (persistentVolume != null && (persistentVolume.getMetadata() == null || persistentVolume.getMetadata().getName() == null)) {
                            continue;
                        }

                        switch (event.type) {
                            case "ADDED":
                                onAdded.process(persistentVolume);
                                break;
                            case "MODIFIED":
                                onModified.process(persistentVolume);
                                break;
                            case "DELETED":
                                onDeleted.process(persistentVolume);
                                break;
                            case "ERROR":
                                if (Configure.getInstance().debug) {
                                    Logger.red("persistentVolume-ETE//event.type=" + event.type);
                                    Logger.red("service-ETE//event.status.getMessage()=" + event.status.getMessage());
                                }
                                lastKnownResourceVersion = null;
                                break;
                            default:
                                if (Configure.getInstance().debug) {
                                    Logger.red("persistentVolume-Unknown event type=" + event.type);
                                    Logger.red("persistentVolume-Unknown event details=" + event.object);
                                }
                                lastKnownResourceVersion = null;
                        }
                    }
                } catch (ApiException ex) {

                    Logger.println("WatchPersistentVolume", 600, "API Exception: message=" + ex.getMessage() + "code=" + ex.getCode());
                    lastKnownResourceVersion = null;
                } catch (IOException ex) {
                    Logger.println("WatchPersistentVolume", 600, "IOException: message=" + ex.getMessage());
                    break;
                }
            }

        } catch (Exception e) {
            Logger.println("WatchPersistentVolume", 600, "Exception: message=" + e.getMessage());
        }

    }

    /**
     * Fills p with ingress, service, node, pod, daemonset, replicaset, persistent volume,
     * deployment and HPA lists, in that order, each under its own key. Each step logs its own
     * lookup failure and returns an empty map, so later steps still run.
     */
    public void populateApiResponse(ParamPack p) throws ApiException {
        populateIngress(p);
        populateService(p);
        populateNode(p);
        populatePod(p);
        populateDaemonset(p);
        populateReplicaset(p);
        populatePersistentVolume(p);
        populateDeployment(p);
        populateHpa(p);
    }

    public void populatePersistentVolume(ParamPack p) throws ApiException {
        for (String fieldSelector : getNamespaceSelector(p)) {
            populateAllKeys(p, getPersistentVolume(fieldSelector));
        }
    }

    /**
     * Executes the list call with a byte[] return type, so the raw JSON body comes back. It
     * decodes the body with the charset named by Content-Type (utf8 otherwise), converts it with
     * toMap and returns its items under persistentvolumes. Any failure is logged and gives an
     * empty map, which adds nothing to p.
     */
    private MapValue getPersistentVolume(String fieldSelector) {
        CoreV1Api api = new CoreV1Api(globalClient);
        try {
            Call call = api.listPersistentVolumeCall(null, null, fieldSelector, null, null, null, null, null, null, null, null);

            ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>(){}.getType());
            try {
                String encoding = "utf8";
                // Example: Content-Type application/json;charset=utf-8 splits into two parts, and
                // the second splits into charset and utf-8, so the encoding becomes utf-8. Only
                // the first parameter after ';' is checked, and a later matching header overrides
                // an earlier one.
                for (String contentType : resp.getHeaders().get("Content-Type")) {

                    String[] tokens = StringUtil.split(contentType, ";");
                    if (tokens.length > 1) {
                        String[] encodingTokens = StringUtil.split(tokens[1], "=");
                        if ((encodingTokens.length == 2) && (encodingTokens[0].toLowerCase().equals("charset"))) {
                            encoding = encodingTokens[1];
                        }
                    }
                }

                JSONObject jsonResp = new JSONObject(new String(resp.getData(), encoding));
                MapValue ret = new MapValue();
                ret.put( "persistentvolumes", toMap(jsonResp).getList("items"));

                return ret;
            } catch (JSONException e) {
                ExceptionUtil.printStack(e);
            } catch (UnsupportedEncodingException e) {
                ExceptionUtil.printStack(e);
            }
        } catch (ApiException e) {
            ExceptionUtil.printStack(e);
        }
        return new MapValue();
    }

    public void populateDeployment(ParamPack p) throws ApiException {
        for (String fieldSelector : getNamespaceSelector(p)) {
            populateAllKeys(p, getDeployment(fieldSelector, getLabelSelector(p)));
        }
    }

    /**
     * No limit is set, so one request returns every deployment matching the selectors. The result
     * sits under deployments.
     */
    private MapValue getDeployment(String fieldSelector, String labelSelector) {
        AppsV1Api api = new AppsV1Api(globalClient);
        try {
            okhttp3.Call call = api.listDeploymentForAllNamespacesCall(null, null, fieldSelector, labelSelector, null, null, null, null, null, null, null);
            ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>(){}.getType());
            try {
                String encoding = "utf8";
                List<String> contentTypes = resp.getHeaders().get("Content-Type");
                for (String contentType : contentTypes) {
                    String[] tokens = StringUtil.split(contentType, ";");
                    if (tokens.length > 1) {
                        String[] encodingTokens = StringUtil.split(tokens[1], "=");
                        if (encodingTokens.length == 2 && encodingTokens[0].toLowerCase().equals("charset")) encoding = encodingTokens[1];
                    }
                }
                JSONObject jsonResp = new JSONObject(new String(resp.getData(), encoding));
                MapValue ret = new MapValue();
                ret.put("deployments", toMap(jsonResp).getList("items"));
                return ret;
            } catch (JSONException e) {
                ExceptionUtil.printStack(e);
            } catch (UnsupportedEncodingException e) {
                ExceptionUtil.printStack(e);
            }
        } catch (ApiException e) {
            ExceptionUtil.printStack(e);
        }
        return new MapValue();
    }

    /**
     * Converts a JSONObject to a MapValue recursively: arrays go through toList, objects through
     * toMap and scalars through populateMap. If populateMap has no branch for a scalar's type,
     * JSON null included, the key is left out.
     */
    private MapValue toMap(JSONObject jsonResp) {
        MapValue map = new MapValue();
        Iterator<String> keysItr = jsonResp.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = jsonResp.get(key);
            if (value instanceof JSONArray) {
                map.put(key, toList((JSONArray)value));
            } else if (value instanceof JSONObject) {
                map.put(key, toMap((JSONObject)value));
            } else populateMap(map, key, value);
        }
        return map;
    }

    /**
     * Handles String, Double, Long, Integer, Boolean and Character. Anything else, such as
     * JSONObject.NULL, adds no entry.
     */
    private void populateMap(MapValue map, String key, Object value) {
        if (value instanceof String) {
            map.put(key, (String)value);
        } else if (value instanceof Double) {
            map.put(key, new DoubleValue(((Double)value).doubleValue()));
        } else if (value instanceof Long) {
            map.put(key, ((Long)value).longValue());
        } else if (value instanceof Integer) {
            map.put(key, ((Integer)value).intValue());
        } else if (value instanceof Boolean) {
            map.put(key, ((Boolean)value).booleanValue());
        } else if (value instanceof Character) {
            map.put(key, ((Character)value).charValue());
        }
    }

    /**
     * Converts array elements in order, with the same recursion as toMap.
     */
    private ListValue toList(JSONArray value) {
        ListValue ret = new ListValue();
        Iterator<Object> iter = value.iterator();
        while (iter.hasNext()) {
            Object each = iter.next();
            if (each instanceof JSONArray) {
                ret.add(toList((JSONArray) each));
            } else if (each instanceof JSONObject) {
                ret.add(toMap((JSONObject) each));
            } else addList(ret, each);
        }
        return ret;
    }

    /**
     * Same scalar rules as populateMap. An unhandled element, JSON null included, is skipped, so
     * later elements move up one index.
     */
    private void addList(ListValue ret, Object value) {
        if (value instanceof String) {
            ret.add((String)value);
        } else if (value instanceof Double) {
            ret.add(new DoubleValue(((Double)value).doubleValue()));
        } else if (value instanceof Long) {
            ret.add(((Long)value).longValue());
        } else if (value instanceof Integer) {
            ret.add(((Integer)value).intValue());
        } else if (value instanceof Boolean) {
            ret.add(((Boolean)value).booleanValue());
        } else if (value instanceof Character) {
            ret.add(((Character)value).charValue());
        }
    }

    /**
     * One replicaset lookup per field selector, with the label selector from p applied to each.
     */
    public void populateReplicaset(ParamPack p) throws ApiException {
        for (String fieldSelector : getNamespaceSelector(p)) {
            populateAllKeys(p, getReplicaset(fieldSelector, getLabelSelector(p)));
        }
    }

    /**
     * One unpaged replicaset list in all namespaces, returned under replicaset, or an empty map
     * after a logged error.
     */
    private MapValue getReplicaset(String fieldSelector, String labelSelector) {
        AppsV1Api api = new AppsV1Api(globalClient);
        try {
            okhttp3.Call call = api.listReplicaSetForAllNamespacesCall(null, null, fieldSelector, labelSelector, null, null, null, null, null, null, null);
            ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>(){}.getType());
            try {
                String encoding = "utf8";
                List<String> contentTypes = resp.getHeaders().get("Content-Type");
                for (String contentType : contentTypes) {
                    String[] tokens = StringUtil.split(contentType, ";");
                    if (tokens.length > 1) {
                        String[] encodingTokens = StringUtil.split(tokens[1], "=");
                        if (encodingTokens.length == 2 && encodingTokens[0].toLowerCase().equals("charset")) encoding = encodingTokens[1];
                    }
                }
                JSONObject jsonResp = new JSONObject(new String(resp.getData(), encoding));
                MapValue ret = new MapValue();
                ret.put("replicaset", toMap(jsonResp).getList("items"));
                return ret;
            } catch (JSONException e) {
                ExceptionUtil.printStack(e);
            } catch (UnsupportedEncodingException e) {
                ExceptionUtil.printStack(e);
            }
        } catch (ApiException e) {
            ExceptionUtil.printStack(e);
        }
        return new MapValue();
    }


    /**
     * Sends every ReplicaSet manifest cluster-wide, then again for each namespace in
     * namespaceLookup to its project. An ApiException from either pass is rethrown unchecked, so a
     * failed cluster-wide pass skips the namespace pass.
     */
    public void sendReplicaSetManifest(MapValue namespaceLookup) {
        try {
            sendAllNamespaceRsListManifest();
            sendNsProjectRsListManifest(namespaceLookup);
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Pages through all ReplicaSets, store_k8s_object_manifest_max_fetch_limit per page, until
     * sendObjectManifestResponse returns no continue token. The finally block sleeps 3000 after
     * every page, the last one included. An ApiException from execute leaves the loop and goes to
     * the caller.
     */
    private void sendAllNamespaceRsListManifest() throws ApiException {
        AppsV1Api api = new AppsV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
        String _continue = null;

        while (true) {
            okhttp3.Call call = api.listReplicaSetForAllNamespacesCall(null,
                    _continue, null, null, limit, null, null, null, null, null, null);

            ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {
            }.getType());

            try {
                _continue = sendObjectManifestResponse(resp, "ReplicaSet");
                // A page that fails to decode or parse also returns null from
                // sendObjectManifestResponse, so it ends the paging rather than repeating the same
                // token.
                if (_continue == null) break;
            } catch (JSONException e) {
                ExceptionUtil.printStack(e);
            } finally {
                ThreadUtil.sleep(3000);
            }
        }
        Logger.println("KubernetesAPIHelper", "sendAllNamespaceRsListMeta finish");
    }

    /**
     * Decodes a raw list page, sends its items and returns metadata.continue. It returns null when
     * there is no metadata, no continue key, or the body cannot be decoded or parsed.
     */
    private String sendObjectManifestResponse(ApiResponse<byte[]> resp, String kind) {
        try {
            String encoding = getEncodingFromResponseHeader(resp);
            JSONObject jsonResp = new JSONObject(new String(resp.getData(), encoding));

            // optJSONArray gives null for a missing items key, so a page with no items still
            // yields its continue token.
            JSONArray items = jsonResp.optJSONArray("items");
            if (items != null && items.length() != 0) {
                sendObjectManifestList(items, kind);
            }

            if (!jsonResp.has("metadata")) return null;
            JSONObject metadata = jsonResp.optJSONObject("metadata");
            if (!metadata.has("continue")) return null;
            return metadata.getString("continue");
        } catch (JSONException e) {
            Logger.println("sendObjectManifestResponse", e);
        } catch (UnsupportedEncodingException e) {
            Logger.println("sendObjectManifestResponse", e);
        }
        return null;
    }

    /**
     * For each JSON object item, sends one TagCountPack at once and collects the manifest text and
     * uid. After the loop, one StatGeneralPack carries all of the page's manifests and uids, in
     * the same order. An item without metadata or uid throws JSONException, which stops the page
     * before its StatGeneralPack is sent and ends the paging.
     */
    private void sendObjectManifestList(JSONArray items, String objectKind) {
        SecurityMaster securityMaster = SecurityMaster.getInstance();
        // One timestamp for the whole page, shared by the tag packs and the stat pack.
        long time = DateUtil.now();
        StringList manifests = new StringList();
        StringList uids = new StringList();
        for (Object item : items) {
            if (item instanceof JSONObject) {
                JSONObject manifest = (JSONObject) item;
                JSONObject metadata = manifest.getJSONObject("metadata");
                manifests.add(manifest.toString());
                uids.add(metadata.getString("uid"));
                TagCountPack t = makeObjectManifestListTagCount(metadata, objectKind, null, time);
                DataPackSender.send(securityMaster.OID, t.getPackType(), DataOutputX.toBytes(t));
            }
        }
        StatGeneralPack statGeneralPack = makeStatGeneralPackForObjectManifest(objectKind, manifests, uids, time);
        DataPackSender.send(securityMaster.OID, statGeneralPack.getPackType(), DataOutputX.toBytes(statGeneralPack));
    }

    /**
     * Tags carry uid, name, namespace when present, creation timestamp and kind. eventUid is empty
     * for list sends and holds the event's uid when sendInvolvedObjectManifest calls this. A
     * missing name, uid or creationTimestamp throws JSONException.
     */
    private TagCountPack makeObjectManifestListTagCount(JSONObject metadata, String objectKind, String eventUid, long time) {
        SecurityMaster securityManager = SecurityMaster.getInstance();
        TagCountPack t = new TagCountPack();
        t.pcode = securityManager.PCODE;
        t.oid = securityManager.OID;
        t.time = time;

        t.category = "kube_object_manifest_list{h1}";
        t.putTag("uid", metadata.getString("uid"));
        t.putTag("name", metadata.getString("name"));
        if (metadata.has("namespace")) t.putTag("namespace", metadata.getString("namespace"));

        t.putTag("creationTimestamp", metadata.getString("creationTimestamp"));
        t.putTag("kind", objectKind);

        t.put("storeTime", time);
        t.put("eventUid", eventUid != null ? eventUid : "");
        return t;
    }

    /**
     * The id is the lowercased kind plus _manifest; for example, ReplicaSet gives
     * replicaset_manifest. Manifests go under the lowercased kind and uids under uid,
     * index-aligned. For custom resources, the kind passed in is the CRD name.
     */
    private StatGeneralPack makeStatGeneralPackForObjectManifest(String kind, StringList manifests, StringList uids, long time) {
        SecurityMaster securityMaster = SecurityMaster.getInstance();
        StatGeneralPack statGeneralPack = new StatGeneralPack(Pack.STAT_GENERAL);
        String lowerCasedKind = kind.toLowerCase();
        statGeneralPack.oid = securityMaster.OID;
        statGeneralPack.pcode = securityMaster.PCODE;
        statGeneralPack.id = lowerCasedKind + "_manifest";
        statGeneralPack.time = time;
        statGeneralPack.dataStartTime = time;

        statGeneralPack.put(lowerCasedKind, manifests);
        statGeneralPack.put("uid", uids);
        return statGeneralPack;
    }

    /**
     * Same charset rule as the inline copies, but the parameter name is compared
     * case-insensitively. Returns utf8 when no parameter names a charset.
     */
    private String getEncodingFromResponseHeader(ApiResponse<byte[]> resp) {
        String encoding = "utf8";
        List<String> contentTypes = resp.getHeaders().get("Content-Type");
        for (String contentType : contentTypes) {
            String[] tokens = StringUtil.split(contentType, ";");
            if (tokens.length > 1) {
                String[] encodingTokens = StringUtil.split(tokens[1], "=");
                if (encodingTokens.length == 2 && encodingTokens[0].equalsIgnoreCase("charset")) {
                    encoding = encodingTokens[1];
                }
            }
        }
        return encoding;
    }

    /**
     * Pages through ReplicaSets one namespace at a time. _continue is shared across namespaces,
     * but the inner loop only exits once it is null, so each namespace starts from its first page.
     * Packs go to that namespace's project through ProjectNamespaceHelper.
     */
    private void sendNsProjectRsListManifest(MapValue namespaceLookup) throws ApiException {
        if (namespaceLookup.isEmpty()) return;

        AppsV1Api api = new AppsV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
        String _continue = null;

        StringEnumer nsEnum = namespaceLookup.keys();
        while (nsEnum.hasMoreElements()) {
            String namespace = nsEnum.nextString();
            while (true) {
                okhttp3.Call call = api.listNamespacedReplicaSetCall(namespace,
                        null, null, _continue, null, null, limit, null, null, null, null, null);

                ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {}.getType());

                try {
                    _continue = sendNsProjectObjectManifestResponse(resp, "ReplicaSet", namespace);
                    if (_continue == null) break;
                } catch (JSONException e) {
                    Logger.println("KubernetesAPIHelper", e);
                } finally {
                    ThreadUtil.sleep(3000);
                }
            }
        }
        Logger.println("KubernetesAPIHelper", "sendNsProjectRsListMeta finish");
    }

    /**
     * Like sendObjectManifestResponse, except that getJSONArray throws on a missing items key.
     * That exception is logged and null is returned, which ends the paging for that namespace.
     */
    private String sendNsProjectObjectManifestResponse(ApiResponse<byte[]> resp, String kind, String namespace) {
        try {
            String encoding = getEncodingFromResponseHeader(resp);
            JSONObject jsonResp = new JSONObject(new String(resp.getData(), encoding));

            JSONArray items = jsonResp.getJSONArray("items");
            if (items != null && items.length() != 0) {
                sendNsProjectObjectManifestList(items, kind, namespace);
            }

            if (!jsonResp.has("metadata")) return null;
            JSONObject metadata = jsonResp.optJSONObject("metadata");
            if (!metadata.has("continue")) return null;
            return metadata.getString("continue");
        } catch (JSONException e) {
            Logger.println("sendNsProjectObjectManifestResponse", e);
        } catch (UnsupportedEncodingException e) {
            Logger.println("sendNsProjectObjectManifestResponse", e);
        }
        return null;
    }

    /**
     * Same packs as sendObjectManifestList, but sent through ProjectNamespaceHelper for the given
     * namespace instead of to the agent's main destination.
     */
    private void sendNsProjectObjectManifestList(JSONArray items, String objectKind, String namespace) {
        long time = DateUtil.now();
        StringList manifests = new StringList();
        StringList uids = new StringList();
        for (Object item : items) {
            if (item instanceof JSONObject) {
                JSONObject manifest = (JSONObject) item;
                JSONObject metadata = manifest.getJSONObject("metadata");
                manifests.add(manifest.toString());
                uids.add(metadata.getString("uid"));
                TagCountPack t = makeObjectManifestListTagCount(metadata, objectKind, null, time);
                ProjectNamespaceHelper.getInstance().send(namespace, t);
            }
        }
        StatGeneralPack statGeneralPack = makeStatGeneralPackForObjectManifest(objectKind, manifests, uids, time);
        ProjectNamespaceHelper.getInstance().send(namespace, statGeneralPack);
    }

    /**
     * Unlike the other senders, an ApiException here is ignored, so a failed cluster-wide pass
     * also skips the namespace pass without any trace.
     */
    public void sendReplicationControllerManifest(MapValue namespaceLookup) {
        try {
            sendAllNamespaceRcListManifest();
            sendNsProjectRcListManifest(namespaceLookup);
        } catch (ApiException e) {
            ExceptionUtil.ignore(e);
        }
    }

    /**
     * Pages through replication controllers in all namespaces with the manifest fetch limit and a
     * 3000 pause after each page.
     */
    private void sendAllNamespaceRcListManifest() throws ApiException {
        CoreV1Api api = new CoreV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
        String _continue = null;

        while (true) {
            okhttp3.Call call = api.listReplicationControllerForAllNamespacesCall(null,
                    _continue, null, null, limit, null, null, null, null, null, null);

            ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {
            }.getType());

            try {
                _continue = sendObjectManifestResponse(resp, "ReplicationController");
                if (_continue == null) break;
            } catch (JSONException e) {
                ExceptionUtil.printStack(e);
            } finally {
                ThreadUtil.sleep(3000);
            }

        }
        Logger.println("KubernetesAPIHelper", "sendAllNamespaceRcListMeta finish");
    }

    /**
     * Per-namespace pass for replication controllers. It does nothing when the lookup is empty.
     */
    private void sendNsProjectRcListManifest(MapValue namespaceLookup) throws ApiException {
        if (namespaceLookup.isEmpty()) return;

        CoreV1Api api = new CoreV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
        String _continue = null;

        StringEnumer nsEnum = namespaceLookup.keys();
        while (nsEnum.hasMoreElements()) {
            String namespace = nsEnum.nextString();
            while (true) {
                okhttp3.Call call = api.listNamespacedReplicationControllerCall(namespace,
                        null, null, _continue, null, null, limit, null, null, null, null, null);

                ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {}.getType());

                try {
                    _continue = sendNsProjectObjectManifestResponse(resp, "ReplicationController", namespace);
                    if (_continue == null) break;
                } catch (JSONException e) {
                    Logger.println("KubernetesAPIHelper", e);
                } finally {
                    ThreadUtil.sleep(3000);
                }
            }
        }
        Logger.println("KubernetesAPIHelper", "sendNsProjectRcListMeta finish");
    }

    /**
     * Builds one field selector per requested namespace, each followed by the name filter when p
     * has a name. Example: name web and namespaces [a, b] give
     * metadata.namespace=a,metadata.name=web and metadata.namespace=b,metadata.name=web; name
     * alone gives metadata.name=web. With neither key, or a namespace value that is neither list
     * nor text, the result is a single null, so callers query once without a filter.
     */
    private String[] getNamespaceSelector(ParamPack p) {
        StringList fieldSelectors = new StringList();
        StringBuffer fieldSelectorPostfix = new StringBuffer();
        if (p.containsKey("name")) {
            fieldSelectorPostfix.append("metadata.name=").append(p.getText("name"));
        }
        if (p.containsKey("namespace")) {
            String[] namespaces = null;
            if (p.get("namespace").getValueType() == Value.LIST) {
                namespaces = p.getList("namespace").toStringArray();
            } else if (p.get("namespace").getValueType() == Value.TEXT) {
                namespaces = new String[]{p.getText("namespace")};
            }
            if (namespaces != null) {
                for (String namespace : namespaces) {
                    StringBuffer fieldSelector = new StringBuffer();
                    fieldSelector.append("metadata.namespace=").append(namespace);
                    if (fieldSelectorPostfix.length() > 0) {
                        fieldSelector.append(",").append(fieldSelectorPostfix.toString());
                    }
                    fieldSelectors.add(fieldSelector.toString());
                }
            }
        } else if (fieldSelectorPostfix.length() > 0) {
            fieldSelectors.add(fieldSelectorPostfix.toString());
        }
        if (fieldSelectors.size() < 1) fieldSelectors.add(null);
        return fieldSelectors.toArray();
    }

    /**
     * One daemonset lookup per field selector, each merged into p under daemonset.
     */
    public void populateDaemonset(ParamPack p) throws ApiException {
        for (String fieldSelector : getNamespaceSelector(p)) {
            populateAllKeys(p, getDaemonset(fieldSelector, getLabelSelector(p)));
        }
    }

    private MapValue getDaemonset(String fieldSelector, String labelSelector) {
        AppsV1Api api = new AppsV1Api(globalClient);
        try {
            okhttp3.Call call = api.listDaemonSetForAllNamespacesCall(null, null, fieldSelector, labelSelector, null, null, null, null, null, null, null);
            ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>(){}.getType());
            try {
                String encoding = "utf8";
                List<String> contentTypes = resp.getHeaders().get("Content-Type");
                for (String contentType : contentTypes) {
                    String[] tokens = StringUtil.split(contentType, ";");
                    if (tokens.length > 1) {
                        String[] encodingTokens = StringUtil.split(tokens[1], "=");
                        if (encodingTokens.length == 2 && encodingTokens[0].toLowerCase().equals("charset")) encoding = encodingTokens[1];
                    }
                }
                JSONObject jsonResp = new JSONObject(new String(resp.getData(), encoding));
                MapValue ret = new MapValue();
                ret.put("daemonset", toMap(jsonResp).getList("items"));
                return ret;
            } catch (JSONException e) {
                ExceptionUtil.printStack(e);
            } catch (UnsupportedEncodingException e) {
                ExceptionUtil.printStack(e);
            }
        } catch (ApiException e) {
            ExceptionUtil.printStack(e);
        }
        return new MapValue();
    }

    /**
     * One pod lookup per field selector. getPod pages through all matches for each one.
     */
    public void populatePod(ParamPack p) throws ApiException {
        for (String fieldSelector : getNamespaceSelector(p)) {
            populateAllKeys(p, getPod(fieldSelector, getLabelSelector(p)));
        }
    }

    /**
     * Joins a label list with commas; for example, [app=web, tier=fe] gives app=web,tier=fe. A
     * text value is used as it is. Returns null when p has no label key, and an empty string when
     * the value is of another type.
     */
    private String getLabelSelector(ParamPack p) {
        if (p.containsKey("label")) {
            StringBuffer labelSelector = new StringBuffer();
            if (p.get("label").getValueType() == Value.LIST) {
                ListValue labels = p.getList("label");
                int i = 0;
                Iterator<Value> labelIter =labels.iterator();
                while (labelIter.hasNext()) {
                    if (i++ > 0) labelSelector.append(",");
                    Value labelNvalue = labelIter.next();
                    labelSelector.append(labelNvalue.toString());
                }
            } else if (p.get("label").getValueType() == Value.TEXT) {
                labelSelector.append(p.getText("label"));
            }
            return labelSelector.toString();
        } else {
            return null;
        }
    }

    /**
     * Sends CronJob manifests cluster-wide, then per namespace. An ApiException is rethrown
     * unchecked.
     */
    public void sendCronJobManifest(MapValue namespaceLookup) {
        try {
            sendAllNamespaceCronJobManifest();
            sendNsProjectCronJobManifest(namespaceLookup);
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Pages through CronJobs in all namespaces with the manifest fetch limit, pausing 3000 after
     * each page.
     */
    private void sendAllNamespaceCronJobManifest() throws ApiException {
        BatchV1Api api = new BatchV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
        String _continue = null;

        while (true) {
            okhttp3.Call call = api.listCronJobForAllNamespacesCall(
                    null, _continue, null, null, limit,
                    null, null, null, null, null, null
            );

            ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {}.getType());

            try {
                _continue = sendObjectManifestResponse(resp, "CronJob");
                if (_continue == null) break;
            } catch (JSONException e) {
                Logger.println("KubernetesAPIHelper", e);
            } finally {
                ThreadUtil.sleep(3000);
            }
        }
        Logger.println("KubernetesAPIHelper", "sendAllNamespaceCronJobManifest finish");
    }

/*
 * Per-resource senders that list Kubernetes objects across all namespaces and
 * within selected namespaces, page by page, and hand their manifests on.
 */

    /* =========================================================
     * Cron Jobs
     * ========================================================= */

    private void sendNsProjectCronJobManifest(MapValue namespaceLookup) throws ApiException {
        // An empty lookup means there are no project namespaces, so nothing is sent per namespace.
        if(namespaceLookup.isEmpty()) return;

        BatchV1Api api = new BatchV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
        String _continue = null;

        StringEnumer nsEnum = namespaceLookup.keys();
        while (nsEnum.hasMoreElements()) {
            String namespace = nsEnum.nextString();
            while (true) {
                Call nsCall = api.listNamespacedCronJobCall(namespace, null, null, _continue, null, null,
                        limit, null, null, null, null, null);
                ApiResponse<byte[]> resp = api.getApiClient().execute(nsCall, new TypeToken<byte[]>() {}.getType());
                try {
                    _continue = sendNsProjectObjectManifestResponse(resp, "CronJob", namespace);
                    if (_continue == null) {
                        break;
                    }
                } catch (JSONException e) {
                    Logger.println("KubernetesAPIHelper", e);
                } finally {
                    ThreadUtil.sleep(3000);
                }
            }
            Logger.println("KubernetesAPIHelper", "sendNsProjectPodListManifest finish");
        }
    }

    /* =========================================================
     * Daemon Sets
     * ========================================================= */

    public void sendDaemonSetManifest(MapValue namespaceLookup) {
        // DaemonSet manifests, cluster-wide and then per namespace. An ApiException is rethrown
        // unchecked.
        try {
            sendAllNamespaceDsListManifest();
            sendNsProjectDsListManifest(namespaceLookup);
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Pages through DaemonSets in all namespaces, stopping when no continue token comes back.
     */
    private void sendAllNamespaceDsListManifest() throws ApiException {
        AppsV1Api api = new AppsV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
        String _continue = null;
        while (true) {
            Call call = api.listDaemonSetForAllNamespacesCall(null, _continue, null, null, limit,
                    null, null, null, null, null, null);
            ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {}.getType());
            try {
                _continue = sendObjectManifestResponse(resp, "DaemonSet");
                if (_continue == null) {
                    break;
                }
            } catch (JSONException e) {
                Logger.println("KubernetesAPIHelper", e);
            } finally {
                ThreadUtil.sleep(3000);
            }
        }

        Logger.println("KubernetesAPIHelper", "sendAllNamespaceDsListMeta finish");
    }

    /**
     * Per-namespace DaemonSet pass. Each namespace starts with a null token, because the previous
     * inner loop only exits when it is null.
     */
    private void sendNsProjectDsListManifest(MapValue namespaceLookup) throws ApiException {
        if(namespaceLookup.isEmpty()) return;

        AppsV1Api api = new AppsV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
        String _continue = null;

        StringEnumer nsEnum = namespaceLookup.keys();
        while (nsEnum.hasMoreElements()) {
            String namespace = nsEnum.nextString();
            while (true) {
                Call call = api.listNamespacedDaemonSetCall(namespace, null, null, _continue, null,
                        null, limit, null, null, null, null, null);
                ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {}.getType());
                try {
                    _continue = sendNsProjectObjectManifestResponse(resp, "DaemonSet", namespace);
                    if (_continue == null) {
                        break;
                    }
                } catch (JSONException e) {
                    Logger.println("KubernetesAPIHelper", e);
                } finally {
                    ThreadUtil.sleep(3000);
                }
            }
        }
        Logger.println("KubernetesAPIHelper", "sendNsProjectDsListMeta finish");
    }

    /* =========================================================
     * Deployment
     * ========================================================= */

    public void sendDeploymentManifest(MapValue namespaceLookup) {
        // Deployment manifests, cluster-wide and then per namespace.
        try {
            sendAllNamespaceDeployListManifest();
            sendNsProjectDeployListManifest(namespaceLookup);
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Pages through deployments in all namespaces with the manifest fetch limit.
     */
    private void sendAllNamespaceDeployListManifest() throws ApiException {
        AppsV1Api api = new AppsV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
        String _continue = null;
        while (true) {
            Call call = api.listDeploymentForAllNamespacesCall(null, _continue, null, null,
                    limit, null, null, null, null, null, null);
            ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {}.getType());

            try {
                _continue = sendObjectManifestResponse(resp, "Deployment");
                if (_continue == null) {
                    break;
                }
            } catch (JSONException e) {
                Logger.println("KubernetesAPIHelper", e);
            } finally {
                ThreadUtil.sleep(3000);
            }
        }
        Logger.println("KubernetesAPIHelper", "sendAllNamespaceDeployListMeta finish");
    }

    /**
     * Per-namespace deployment pass, sent to each namespace's project.
     */
    private void sendNsProjectDeployListManifest(MapValue namespaceLookup) throws ApiException {
        if(namespaceLookup.isEmpty()) return;

        AppsV1Api api = new AppsV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
        String _continue = null;

        StringEnumer nsEnum = namespaceLookup.keys();
        while (nsEnum.hasMoreElements()) {
            String namespace = nsEnum.nextString();
            while (true) {
                Call call = api.listNamespacedDeploymentCall(namespace, null, null, _continue,
                        null, null, limit, null, null, null, null, null);
                ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {}.getType());
                try {
                    _continue = sendNsProjectObjectManifestResponse(resp, "Deployment", namespace);
                    if (_continue == null) {
                        break;
                    }
                } catch (JSONException e) {
                    Logger.println("KubernetesAPIHelper", e);
                } finally {
                    ThreadUtil.sleep(3000);
                }
            }
        }
        Logger.println("KubernetesAPIHelper", "sendNsProjectDeployListMeta finish");
    }

    /* =========================================================
     * Jobs
     * ========================================================= */

    public void sendJobManifest(MapValue namespaceLookup) {
        // Job manifests, cluster-wide and then per namespace.
        try {
            sendAllNamespaceJobListManifest();
            sendNsProjectJobListManifest(namespaceLookup);
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Pages through jobs in all namespaces.
     */
    private void sendAllNamespaceJobListManifest() throws ApiException {
        BatchV1Api api = new BatchV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
        String _continue = null;
        while (true) {
            Call call = api.listJobForAllNamespacesCall(null, _continue, null, null, limit,
                    null, null, null, null, null, null);
            ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {}.getType());
            try {
                _continue = sendObjectManifestResponse(resp, "Job");
                if (_continue == null) {
                    break;
                }
            } catch (JSONException e) {
                Logger.println("KubernetesAPIHelper", e);
            } finally {
                ThreadUtil.sleep(3000);
            }
        }
        Logger.println("KubernetesAPIHelper", "sendAllNamespaceJobListMeta finish");
    }

    /**
     * Per-namespace job pass.
     */
    private void sendNsProjectJobListManifest(MapValue namespaceLookup) throws ApiException {
        if(namespaceLookup.isEmpty()) return;

        BatchV1Api api = new BatchV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
        String _continue = null;

        StringEnumer nsEnum = namespaceLookup.keys();
        while (nsEnum.hasMoreElements()) {
            String namespace = nsEnum.nextString();
            while (true) {
                Call call = api.listNamespacedJobCall(namespace, null, null, _continue, null, null,
                        limit, null, null, null, null, null);
                ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {}.getType());
                try {
                    _continue = sendNsProjectObjectManifestResponse(resp, "Job", namespace);
                    if (_continue == null) {
                        break;
                    }
                } catch (JSONException e) {
                    Logger.println("KubernetesAPIHelper", e);
                } finally {
                    ThreadUtil.sleep(3000);
                }
            }
        }
        Logger.println("KubernetesAPIHelper", "sendNsProjectJobListMeta finish");
    }

    /* =========================================================
     * StatefulSet
     * ========================================================= */

    public void sendStatefulSetManifest(MapValue namespaceLookup) {
        // StatefulSet manifests, cluster-wide and then per namespace.
        try {
            sendAllNamespaceStatefulSetManifest();
            sendNsProjectStatefulSetManifest(namespaceLookup);
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Pages through StatefulSets in all namespaces.
     */
    private void sendAllNamespaceStatefulSetManifest() throws ApiException {
        AppsV1Api api = new AppsV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
        String _continue = null;

        while (true) {
            Call call = api.listStatefulSetForAllNamespacesCall(null, _continue, null, null,
                    limit, null, null, null, null, null, null);
            ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {}.getType());
            try {
                _continue = sendObjectManifestResponse(resp, "StatefulSet");
                if (_continue == null) {
                    break;
                }
            } catch (JSONException e) {
                Logger.println("KubernetesAPIHelper", e);
            } finally {
                ThreadUtil.sleep(3000);
            }
        }

        Logger.println("KubernetesAPIHelper", "sendAllNamespaceStatefulSetManifest finish");
    }

    /**
     * Per-namespace StatefulSet pass.
     */
    private void sendNsProjectStatefulSetManifest(MapValue namespaceLookup) throws ApiException {
        if(namespaceLookup.isEmpty()) return;

        AppsV1Api api = new AppsV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
        String _continue = null;

        StringEnumer nsEnum = namespaceLookup.keys();
        while (nsEnum.hasMoreElements()) {
            String namespace = nsEnum.nextString();

            while (true) {
                Call call = api.listNamespacedStatefulSetCall(namespace, null, null, _continue, null,
                        null, limit, null, null, null, null, null);
                ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {}.getType());
                try {
                    _continue = sendNsProjectObjectManifestResponse(resp, "StatefulSet", namespace);
                    if (_continue == null) {
                        break;
                    }
                } catch (JSONException e) {
                    Logger.println("KubernetesAPIHelper", e);
                } finally {
                    ThreadUtil.sleep(3000);
                }
            }
        }
        Logger.println("KubernetesAPIHelper", "sendNsProjectStatefulSetManifest finish");
    }

    /* =========================================================
     * Ingress
     * ========================================================= */

    public void sendIngressManifest(MapValue namespaceLookup) {
        // Ingress manifests, cluster-wide and then per namespace.
        try {
            sendAllNamespaceIngressManifest();
            sendNsProjectIngressManifest(namespaceLookup);
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Pages through ingresses in all namespaces through the networking v1 API.
     */
    private void sendAllNamespaceIngressManifest() throws ApiException {

        NetworkingV1Api api = new NetworkingV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
        String _continue = null;
        while (true) {
            Call call = api.listIngressForAllNamespacesCall(null, _continue, null, null,
                    limit, null, null, null, null, null, null);
            ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {}.getType());
            try {
                _continue = sendObjectManifestResponse(resp, "Ingress");
                if (_continue == null) {
                    break;
                }
            } catch (JSONException e) {
                Logger.println("KubernetesAPIHelper", e);
            } finally {
                ThreadUtil.sleep(3000);
            }
        }
        Logger.println("KubernetesAPIHelper", "sendAllNamespaceIngressManifest finish");
    }

    /**
     * Per-namespace ingress pass.
     */
    private void sendNsProjectIngressManifest(MapValue namespaceLookup) throws ApiException {
        if(namespaceLookup.isEmpty()) return;

        NetworkingV1Api api = new NetworkingV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
        String _continue = null;

        StringEnumer nsEnum = namespaceLookup.keys();
        while (nsEnum.hasMoreElements()) {
            String namespace = nsEnum.nextString();

            while (true) {
                Call call = api.listNamespacedIngressCall(namespace, null, null, _continue, null,
                        null, limit, null, null, null, null, null);
                ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {}.getType());
                try {
                    _continue = sendNsProjectObjectManifestResponse(resp, "Ingress", namespace);
                    if (_continue == null) {
                        break;
                    }
                } catch (JSONException e) {
                    Logger.println("KubernetesAPIHelper", e);
                } finally {
                    ThreadUtil.sleep(3000);
                }
            }
        }
        Logger.println("KubernetesAPIHelper", "sendNsProjectIngressManifest finish");
    }

    /* =========================================================
     * Service
     * ========================================================= */

    public void sendServicesManifest(MapValue namespaceLookup) {
        // Service manifests, cluster-wide and then per namespace.
        try {
            sendAllNamespaceServiceManifest();
            sendNsProjectServiceManifest(namespaceLookup);
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Pages through services in all namespaces.
     */
    private void sendAllNamespaceServiceManifest() throws ApiException {
        CoreV1Api api = new CoreV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
        String _continue = null;
        while (true) {
            Call call = api.listServiceForAllNamespacesCall(null, _continue, null, null,
                    limit, null, null, null, null, null, null);
            ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {}.getType());
            try {
                _continue = sendObjectManifestResponse(resp, "Service");
                if (_continue == null) {
                    break;
                }
            } catch (JSONException e) {
                Logger.println("KubernetesAPIHelper", e);
            } finally {
                ThreadUtil.sleep(3000);
            }
        }
        Logger.println("KubernetesAPIHelper", "sendAllNamespaceServiceManifest finish");
    }

    /**
     * Per-namespace service pass.
     */
    private void sendNsProjectServiceManifest(MapValue namespaceLookup) throws ApiException {
        if (namespaceLookup.isEmpty()) return;

        CoreV1Api api = new CoreV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
        String _continue = null;

        StringEnumer nsEnum = namespaceLookup.keys();
        while (nsEnum.hasMoreElements()) {
            String namespace = nsEnum.nextString();

            while (true) {
                Call call = api.listNamespacedServiceCall(namespace, null, null, _continue, null,
                        null, limit, null, null, null, null, null);
                ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {}.getType());
                try {
                    _continue = sendNsProjectObjectManifestResponse(resp, "Service", namespace);
                    if (_continue == null) {
                        break;
                    }
                } catch (JSONException e) {
                    Logger.println("KubernetesAPIHelper", e);
                } finally {
                    ThreadUtil.sleep(3000);
                }
            }
        }
        Logger.println("KubernetesAPIHelper", "sendNsProjectServiceManifest finish");
    }

     /* =========================================================
      * ConfigMap
      * ========================================================= */

     public void sendConfigMapManifest(MapValue namespaceLookup) {
         // ConfigMap manifests, cluster-wide and then per namespace.
         try {
             sendAllNamespaceConfigMapManifest();
             sendNsProjectConfigMapManifest(namespaceLookup);
         } catch (ApiException e) {
             throw new RuntimeException(e);
         }
     }

     /**
      * Pages through ConfigMaps in all namespaces.
      */
     private void sendAllNamespaceConfigMapManifest() throws ApiException {
        CoreV1Api api = new CoreV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
        String _continue = null;
        while (true) {
            Call call = api.listConfigMapForAllNamespacesCall(null, _continue, null, null, limit,
                    null, null, null, null, null, null);
            ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {}.getType());
            try {
                _continue = sendObjectManifestResponse(resp, "ConfigMap");
                if (_continue == null) {
                    break;
                }
            } catch (JSONException e) {
                Logger.println("KubernetesAPIHelper", e);
            } finally {
                ThreadUtil.sleep(3000);
            }
        }
        Logger.println("KubernetesAPIHelper", "sendAllNamespaceConfigMapManifest finish");
    }

     /**
      * Per-namespace ConfigMap pass.
      */
     private void sendNsProjectConfigMapManifest(MapValue namespaceLookup) throws ApiException {
         if (namespaceLookup.isEmpty()) return;

         CoreV1Api api = new CoreV1Api(globalClient);
         Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
         String _continue = null;

         StringEnumer nsEnum = namespaceLookup.keys();
         while (nsEnum.hasMoreElements()) {
             String namespace = nsEnum.nextString();
             while (true) {
                 Call call = api.listNamespacedConfigMapCall(namespace, null, null, _continue, null,
                         null, limit, null, null, null, null, null);
                 ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {}.getType());
                 try {
                     _continue = sendNsProjectObjectManifestResponse(resp, "ConfigMap", namespace);
                     if (_continue == null) {
                         break;
                     }
                 } catch (JSONException e) {
                     Logger.println("KubernetesAPIHelper", e);
                 } finally {
                     ThreadUtil.sleep(3000);
                 }
             }
         }
         Logger.println("KubernetesAPIHelper", "sendNsProjectConfigMapManifest finish");
     }

      /* =========================================================
       * PersistentVolume
       * ========================================================= */

      public void sendPersistentVolumeManifest(MapValue namespaceLookup) {
          // PersistentVolume manifests. There is one pass only, because the volumes are
          // cluster-scoped; the per-namespace copies are sent inside it.
          try {
              sendAllPersistentVolumeManifest(namespaceLookup);
          } catch (ApiException e) {
              throw new RuntimeException(e);
          }
      }

      private void sendAllPersistentVolumeManifest(MapValue namespaceLookup) throws ApiException {
      CoreV1Api api = new CoreV1Api(globalClient);
      Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
      String _continue = null;
      while (true) {
          // Cluster-scoped list, so there is no per-namespace call. The third argument is the
          // continue token and the sixth is the page limit.
          Call call = api.listPersistentVolumeCall(null, null, _continue, null, null, limit,null, null, null, null, null);
          ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {}.getType());
          try {
               _continue = sendObjectManifestResponse(resp, "PersistentVolume");
               // PersistentVolumes are cluster-scoped; the same page is also sent for each selected namespace
               if (!namespaceLookup.isEmpty()) {
                   StringEnumer nsEnum = namespaceLookup.keys();
                   while (nsEnum.hasMoreElements()) {
                          String namespace = nsEnum.nextString();
                          // The return value is ignored here. The continue token comes from the
                          // cluster-wide send above, and the same response body is decoded again
                          // for each namespace.
                          sendNsProjectObjectManifestResponse(resp, "PersistentVolume", namespace);
                   }
               }
               if (_continue == null) {
                   break;
               }
           } catch (JSONException e) {
               Logger.println("KubernetesAPIHelper", e);
           } finally {
               ThreadUtil.sleep(3000);
           }
        }
      Logger.println("KubernetesAPIHelper", "sendAllPersistentVolumeManifest finish");
}

      /* =========================================================
       * PersistentVolumeClaim
       * ========================================================= */

       public void sendPersistentVolumeClaimManifest(MapValue namespaceLookup) {
           // PVC manifests, cluster-wide and then per namespace.
           try {
               sendAllNamespacePersistentVolumeClaimManifest();
               sendNsProjectPersistentVolumeClaimManifest(namespaceLookup);
           } catch (ApiException e) {
               throw new RuntimeException(e);
           }
       }

       /**
        * Pages through claims in all namespaces.
        */
       private void sendAllNamespacePersistentVolumeClaimManifest() throws ApiException {
           CoreV1Api api = new CoreV1Api(globalClient);

           Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
           String _continue = null;
           while (true) {
               Call call = api.listPersistentVolumeClaimForAllNamespacesCall(null, _continue, null, null, limit,
                       null, null, null, null, null, null);
               ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {}.getType());
               try {
                   _continue = sendObjectManifestResponse(resp, "PersistentVolumeClaim");
                   if (_continue == null) {
                       break;
                   }
               } catch (JSONException e) {
                   Logger.println("KubernetesAPIHelper", e);
               } finally {
                   ThreadUtil.sleep(3000);
               }
           }
           Logger.println("KubernetesAPIHelper", "sendAllNamespacePersistentVolumeClaimManifest finish");
       }

   /**
    * Per-namespace claim pass.
    */
   private void sendNsProjectPersistentVolumeClaimManifest(MapValue namespaceLookup) throws ApiException {
       if (namespaceLookup.isEmpty()) return;

       CoreV1Api api = new CoreV1Api(globalClient);
       Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
       String _continue = null;

       StringEnumer nsEnum = namespaceLookup.keys();
       while (nsEnum.hasMoreElements()) {
           String namespace = nsEnum.nextString();
           while (true) {
               Call call = api.listNamespacedPersistentVolumeClaimCall(namespace, null, null,
                       _continue, null, null, limit, null, null, null, null, null);
               ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {}.getType());
               try {
                   _continue = sendNsProjectObjectManifestResponse(resp, "PersistentVolumeClaim", namespace);
                   if (_continue == null) {
                       break;
                   }
               } catch (JSONException e) {
                   Logger.println("KubernetesAPIHelper", e);
               } finally {
                   ThreadUtil.sleep(3000);
               }
           }
       }
       Logger.println("KubernetesAPIHelper", "sendNsProjectPersistentVolumeClaimManifest finish");
}

       /* =========================================================
        * StorageClass
        * ========================================================= */

       public void sendStorageClassManifest(MapValue namespaceLookup) {
           // StorageClass manifests. StorageClasses are cluster-scoped, so per-namespace copies
           // are made inside the single pass.
           try {
               sendAllNamespaceStorageClassManifest(namespaceLookup);
           } catch (ApiException e) {
               throw new RuntimeException(e);
           }
       }


    private void sendAllNamespaceStorageClassManifest(MapValue namespaceLookup)
            throws ApiException {
        StorageV1Api api = new StorageV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;

        String _continue = null;
        while(true) {
            okhttp3.Call call = api.listStorageClassCall(null, null, _continue, null, null, limit, null, null, null, null, null);
            ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {
            }.getType());

            try {
                // As with persistent volumes, the cluster-wide send supplies the continue token,
                // and each namespace gets a copy of the same page.
                _continue = sendObjectManifestResponse(resp,"StorageClass");

                // the same page is also sent once per looked-up namespace
                if (!namespaceLookup.isEmpty()) {
                    StringEnumer nsEnum = namespaceLookup.keys();
                    while (nsEnum.hasMoreElements()) {
                        String namespace = nsEnum.nextString();
                        sendNsProjectObjectManifestResponse(resp,"StorageClass", namespace);
                    }
                }
                if (_continue!=null) {
                } else {
                    break;
                }
            } catch (JSONException e) {
                Logger.println("KubernetesAPIHelper", e);
            } finally {
                ThreadUtil.sleep(3000);
            }
        }

        Logger.println("KubernetesAPIHelper", "sendAllNamespaceStorageClassManifest finish");
    }

    /**
     * ClusterRoleBinding manifests, sent only to the main destination with no per-namespace copy.
     */
    public void sendClusterRoleBindingManifest() {
        try {
            sendAllClusterRoleBindingManifest();
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Pages through cluster role bindings with the manifest fetch limit and a 3000 pause per page.
     */
    private void sendAllClusterRoleBindingManifest()
            throws ApiException {
        RbacAuthorizationV1Api api = new RbacAuthorizationV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;

        String _continue = null;
        while(true) {
            okhttp3.Call call = api.listClusterRoleBindingCall(null, null, _continue, null, null, limit, null, null, null, null, null);
            ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>(){}.getType());

            try {
                _continue = sendObjectManifestResponse(resp, "ClusterRoleBinding");
                if (_continue != null) {
                } else {
                    break;
                }
            } catch (JSONException e) {
                Logger.println("KubernetesAPIHelper", e);
            } finally {
                ThreadUtil.sleep(3000);
            }
        }

        Logger.println("KubernetesAPIHelper", "sendAllClusterRoleBindingManifest finish");
    }


    /**
     * ClusterRole manifests, main destination only.
     */
    public void sendClusterRoleManifest() {
        try {
            sendAllClusterRoleManifest();
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Pages through cluster roles with the manifest fetch limit.
     */
    private void sendAllClusterRoleManifest()
            throws ApiException {
        RbacAuthorizationV1Api api = new RbacAuthorizationV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;

        String _continue = null;
        while(true) {
            okhttp3.Call call = api.listClusterRoleCall(null, null, _continue, null, null, limit, null, null, null, null, null);
            ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>(){}.getType());

            try {
                _continue = sendObjectManifestResponse(resp, "ClusterRole");
                if (_continue != null) {

                } else {
                    break;
                }
            } catch (JSONException e) {
                Logger.println("KubernetesAPIHelper", e);
            } finally {
                ThreadUtil.sleep(3000);
            }
        }

        Logger.println("KubernetesAPIHelper", "sendAllClusterRoleManifest finish");
    }

    /**
     * CRD manifests, main destination only.
     */
    public void sendCustomResourceDefinitionManifest() {
        try {
            sendAllCustomResourceDefinitionManifest();
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Custom resource manifests for every cached CRD.
     */
    public void sendCustomResourceManifest() {
        try {
            sendAllCustomResourceManifest();
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Pages through CRDs from apiextensions v1, sent with the kind CustomResourceDefinition.
     */
    private void sendAllCustomResourceDefinitionManifest()
            throws ApiException {
        ApiextensionsV1Api api = new ApiextensionsV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;

        String _continue = null;
        while(true) {
            okhttp3.Call call = api.listCustomResourceDefinitionCall(null, null, _continue, null, null, limit, null, null, null, null, null);
            ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>(){}.getType());

            try {
                _continue = sendObjectManifestResponse(resp, "CustomResourceDefinition");
                if (_continue != null) {

                } else {
                    break;
                }
            } catch (JSONException e) {
                Logger.println("KubernetesAPIHelper", e);
            } finally {
                ThreadUtil.sleep(3000);
            }
        }

        Logger.println("KubernetesAPIHelper", "sendAllCustomResourceDefinition finish");
    }
    /**
     * Walks the cached CRDs, so populateCustomResourceDefinition has to have run first; with an
     * empty cache nothing is sent. Each CRD's resources are paged with the manifest fetch limit
     * and sent with the CRD name as kind, pausing 100 rather than 3000 between pages. An
     * ApiException for one CRD, such as a 404, is logged and the next CRD is tried.
     */
    private void sendAllCustomResourceManifest()
            throws ApiException {
        CustomObjectsApi customObjectsApi = new CustomObjectsApi(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;

        StringKeyLinkedMap<V1CustomResourceDefinition> v1CustomResourceDefinitionStringKeyLinkedMap = getAllCustomResourceDefinition();

        for(String crdUid : v1CustomResourceDefinitionStringKeyLinkedMap.keyArray()){
            V1CustomResourceDefinition crd = v1CustomResourceDefinitionStringKeyLinkedMap.get(crdUid);

            String crdName;
            String group;
            String version;
            String plural;
            String scope;
            String _continue = null;

            // skip definitions whose spec cannot be read
            try {

                crdName = crd.getMetadata().getName();
                group = crd.getSpec().getGroup();
                version = crd.getSpec().getVersions().get(0).getName();
                plural = crd.getSpec().getNames().getPlural();
                scope = crd.getSpec().getScope();
            } catch (Exception e) {
                Logger.println("KubernetesAPIHelper.listCustomResource: " + e.getMessage());
                continue;
            }

            try {
                while (true) {

                    okhttp3.Call call;
                    if ("Namespaced".equalsIgnoreCase(scope)) {
                        // Namespaced resources are listed at the cluster path too, which holds those
                        // of every namespace.
                        call = customObjectsApi.listClusterCustomObjectCall(group, version, plural, null, null, _continue, null, null, limit, null, null, null, null, null);
                    } else {
                        call = customObjectsApi.listClusterCustomObjectCall(group, version, plural, null, null, _continue, null, null, limit, null, null, null, null, null);
                    }

                    ApiResponse<byte[]> resp = customObjectsApi.getApiClient().execute(call, new TypeToken<byte[]>() {
                    }.getType());

                    try {
                        _continue = sendObjectManifestResponse(resp, crdName);
                        // An empty token is treated like a missing one here, unlike the other
                        // senders, which only check for null.
                        if (_continue==null || _continue.isEmpty()) {
                            break;
                        }
                    } catch (JSONException e) {
                        Logger.println("KubernetesAPIHelper", e);
                    } finally {
                        ThreadUtil.sleep(100);
                    }
                }
            } catch (ApiException e) {
                if (e.getCode()==404) {
                    if("Namespaced".equalsIgnoreCase(scope)){
                    }
                }
                Logger.println("sendAllCustomResourceManifest:code="+e.getCode()+"// responseBody="+e.getResponseBody()+"// message="+e.getMessage());
            }
        }
        Logger.println("KubernetesAPIHelper", "sendAllCustomResource finish");
    }

    /**
     * Node manifests, main destination only.
     */
    public void sendNodeManifest() {
        try {
            sendAllNodeManifest();
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Pages through nodes with the manifest fetch limit. It is public, so callers can use it
     * directly and get the checked ApiException.
     */
    public void sendAllNodeManifest()
            throws ApiException {
        CoreV1Api api = new CoreV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;

        String _continue = null;
        while(true) {
            okhttp3.Call call = api.listNodeCall(null, null, _continue, null, null, limit, null, null, null, null, null);
            ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>(){}.getType());

            try {
                _continue = sendObjectManifestResponse(resp, "Node");
                if(_continue != null) {
                } else {
                    break;
                }
            } catch (JSONException e) {
                Logger.println("KubernetesAPIHelper", e);
            } finally {
                ThreadUtil.sleep(3000);
            }
        }

        Logger.println("KubernetesAPIHelper", "sendAllNodeManifest finish");

    }

    /**
     * Role manifests, cluster-wide and then per namespace.
     */
    public void sendRoleManifest(MapValue namespaceLookup) {
        try {
            sendAllNamespaceRoleManifest();
            sendNsRoleManifest(namespaceLookup);
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Pages through roles in all namespaces.
     */
    private void sendAllNamespaceRoleManifest()
            throws ApiException {
        RbacAuthorizationV1Api api = new RbacAuthorizationV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;

        String _continue = null;
        while(true) {
            okhttp3.Call call = api.listRoleForAllNamespacesCall(null, _continue, null, null, limit, null, null, null,null ,null, null);
            ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>(){}.getType());

            try {
                _continue = sendObjectManifestResponse(resp, "Role");
                if (_continue != null) {

                } else {
                    break;
                }
            } catch (JSONException e) {
                Logger.println("KubernetesAPIHelper", e);
            } finally {
                ThreadUtil.sleep(3000);
            }
        }

        Logger.println("KubernetesAPIHelper", "sendAllNamespaceRoleManifest finish");
    }
    /**
     * Per-namespace role pass, sent to each namespace's project.
     */
    private void sendNsRoleManifest(MapValue namespaceLookup)
            throws ApiException {
        if (namespaceLookup.isEmpty()) {
            return;
        }
        RbacAuthorizationV1Api api = new RbacAuthorizationV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
        String _continue = null;

        StringEnumer nsEnum = namespaceLookup.keys();
        while (nsEnum.hasMoreElements()) {
            String namespace = nsEnum.nextString();
            while(true) {
                okhttp3.Call call = api.listNamespacedRoleCall(namespace, null, null, _continue, null, null, limit, null,null,null, null, null);
                ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>(){}.getType());

                try {
                    _continue = sendNsProjectObjectManifestResponse(resp, "Role", namespace);

                    if(_continue!=null) {
                    } else {
                        break;
                    }
                } catch (JSONException e) {
                    Logger.println("KubernetesAPIHelper", e);
                } finally {
                    ThreadUtil.sleep(3000);
                }
            }
        }
        Logger.println("KubernetesAPIHelper", "sendNsRoleManifest finish");
    }

    /**
     * ServiceAccount manifests, cluster-wide and then per namespace.
     */
    public void sendServiceAccountManifest(MapValue namespaceLookup) {
        try {
            sendAllNamespaceServiceAccountManifest();
            sendNsServiceAccountManifest(namespaceLookup);
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Pages through service accounts in all namespaces.
     */
    private void sendAllNamespaceServiceAccountManifest()
            throws ApiException {
        CoreV1Api api = new CoreV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;

        String _continue = null;
        while(true) {
            okhttp3.Call call = api.listServiceAccountForAllNamespacesCall(null, _continue, null, null, limit, null, null, null,null, null, null);
            ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>(){}.getType());

            try {
                _continue = sendObjectManifestResponse(resp, "ServiceAccount");
                if (_continue != null) {

                } else {
                    break;
                }
            } catch (JSONException e) {
                Logger.println("KubernetesAPIHelper", e);
            } finally {
                ThreadUtil.sleep(3000);
            }
        }

        Logger.println("KubernetesAPIHelper", "sendAllNamespaceServiceAccountManifest finish");
    }

    /**
     * Per-namespace service account pass.
     */
    private void sendNsServiceAccountManifest(MapValue namespaceLookup)
            throws ApiException {
        if (namespaceLookup.isEmpty()) {
            return;
        }

        CoreV1Api api = new CoreV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
        String _continue = null;

        StringEnumer nsEnum = namespaceLookup.keys();
        while (nsEnum.hasMoreElements()) {
            String namespace = nsEnum.nextString();
            while(true) {
                okhttp3.Call call = api.listNamespacedServiceAccountCall(namespace, null, null, _continue, null, null, limit, null, null, null,null, null);
                ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>(){}.getType());

                try {
                    _continue = sendNsProjectObjectManifestResponse(resp, "ServiceAccount", namespace);
                    if(_continue!=null) {
                    } else {
                        break;
                    }
                } catch (JSONException e) {
                    Logger.println("KubernetesAPIHelper", e);
                } finally {
                    ThreadUtil.sleep(3000);
                }
            }
        }
        Logger.println("KubernetesAPIHelper", "sendNsServiceAccountManifest finish");
    }

    /**
     * Collects every page of matching pods under pod. A parse or charset error stops the paging
     * and returns what was gathered so far; an ApiException is logged and does the same.
     */
    private MapValue getPod(String fieldSelector, String labelSelector) {
        CoreV1Api api = new CoreV1Api(globalClient);
        Integer limit = Configure.getInstance().pod_query_limit;

        MapValue ret = new MapValue();
        ListValue pods = ret.newList("pod");

        String _continue = null;
        try {
            while(true) {
                // The page size here comes from pod_query_limit, not from the manifest fetch
                // limit.
                okhttp3.Call call = api.listPodForAllNamespacesCall(null, _continue, fieldSelector, labelSelector, limit, null, null, null, null, null, null);
                ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>(){}.getType());

                try {
                    // charset from the Content-Type header, utf8 if none is given
                    String encoding = "utf8";
                    List<String> contentTypes = resp.getHeaders().get("Content-Type");
                    for (String contentType : contentTypes) {
                        String[] tokens = StringUtil.split(contentType, ";");
                        if (tokens.length > 1) {
                            String[] encodingTokens = StringUtil.split(tokens[1], "=");
                            if (encodingTokens.length == 2 && encodingTokens[0].toLowerCase().equals("charset")) {
                                encoding = encodingTokens[1];
                            }
                        }
                    }

                    // An unknown charset name throws UnsupportedEncodingException, which is
                    // logged and ends the paging, as a body that fails to parse does.
                    JSONObject jsonResp = new JSONObject(new String(resp.getData(), encoding));

                    ListValue podsThisTime = toMap(jsonResp).getList("items");
                    Iterator<Value> iter = podsThisTime.iterator();
                    while (iter.hasNext()) {
                        Value v = iter.next();
                        pods.add(v);
                    }

                    if (jsonResp.has("metadata")) {
                        JSONObject metadata = jsonResp.getJSONObject("metadata");
                        if (metadata.has("continue")) {
                            _continue = metadata.getString("continue");
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                } catch(JSONException e) {
                    Logger.println("KubernetesAPIHelper", e);
                    break;
                } catch(UnsupportedEncodingException e) {
                    Logger.println("KubernetesAPIHelper", e);
                    break;
                }
            }
        } catch (ApiException e) {
            ExceptionUtil.printStack(e);

            return ret;
        }

        return ret;
    }

    /**
     * Pod manifests, cluster-wide and then per namespace.
     */
    public void sendPodManifest(MapValue namespaceLookup) {
        try {
            sendAllNamespacePodListManifest();
            sendNsProjectPodListManifest(namespaceLookup);
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Pages through pods in all namespaces with the manifest fetch limit.
     */
    private void sendAllNamespacePodListManifest()
            throws ApiException {
        CoreV1Api api = new CoreV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;

        String _continue = null;
        while(true) {
            okhttp3.Call call = api.listPodForAllNamespacesCall(null, _continue, null, null, limit, null, null, null, null, null, null);
            ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>(){}.getType());

            try {
                _continue = sendObjectManifestResponse(resp, "Pod");
                if (_continue!=null) {
                }else{
                    break;
                }
            } catch (JSONException e) {
                Logger.println("KubernetesAPIHelper", e);
            } finally {
                ThreadUtil.sleep(3000);
            }
        }

        Logger.println("KubernetesAPIHelper", "sendAllNamespacePodListManifest finish");
    }

    /**
     * Per-namespace pod pass.
     */
    private void sendNsProjectPodListManifest(MapValue namespaceLookup)
            throws ApiException {
        if (namespaceLookup.isEmpty()) {
            return;
        }
        CoreV1Api api = new CoreV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;

        String _continue = null;
        StringEnumer nsEnum = namespaceLookup.keys();
        while (nsEnum.hasMoreElements()) {
            String namespace = nsEnum.nextString();
            while(true) {
                okhttp3.Call call = api.listNamespacedPodCall(namespace, null, null, _continue, null, null, limit, null,null,null, null, null);
                ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>(){}.getType());

                try {
                    _continue = sendNsProjectObjectManifestResponse(resp, "Pod", namespace);
                    if (_continue != null) {
                    }else{
                        break;
                    }
                } catch (JSONException e) {
                    Logger.println("KubernetesAPIHelper", e);
                } finally {
                    ThreadUtil.sleep(3000);
                }
            }
        }
        Logger.println("KubernetesAPIHelper", "sendNsProjectPodListManifest finish");
    }

    /**
     * One node lookup per field selector, merged into p under node.
     */
    public void populateNode(ParamPack p) throws ApiException {
        for (String fieldSelector : getNamespaceSelector(p)) {
            populateAllKeys(p, getNode(fieldSelector, getLabelSelector(p)));
        }
    }

    /**
     * One unpaged node list with the given selectors, returned under node, or an empty map after a
     * logged error.
     */
    private MapValue getNode(String fieldSelector, String labelSelector) {
        CoreV1Api api = new CoreV1Api(globalClient);

        try {
            okhttp3.Call call = api.listNodeCall(null, null, null, fieldSelector, labelSelector, null, null, null, null, null, null);
            ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>(){}.getType());

            try {

                String encoding = "utf8";
                List<String> contentTypes = resp.getHeaders().get("Content-Type");
                for(String contentType : contentTypes) {
                    String[] tokens = StringUtil.split(contentType, ";");
                    if (tokens.length > 1) {
                        String[] encodingTokens = StringUtil.split(tokens[1], "=");
                        if (encodingTokens.length == 2 && encodingTokens[0].toLowerCase().equals("charset")) {
                            encoding = encodingTokens[1];
                        }
                    }
                }

                JSONObject jsonResp = new JSONObject(new String(resp.getData(), encoding));

                MapValue ret = new MapValue();
                ret.put("node", toMap(jsonResp).getList("items"));
                return ret;
            } catch(JSONException e) {
                Logger.println("KubernetesAPIHelper", e);
            } catch(UnsupportedEncodingException e) {
                Logger.println("KubernetesAPIHelper", e);
            }
        } catch (ApiException e) {
            ExceptionUtil.printStack(e);
        }

        return new MapValue();
    }

    /**
     * One service lookup per field selector, merged into p under service.
     */
    public void populateService(ParamPack p) {
        for (String fieldSelector : getNamespaceSelector(p)) {
                populateAllKeys(p, getService(fieldSelector, getLabelSelector(p)));
        }
    }
    
    private MapValue getService(String fieldSelector, String labelSelector) {
        CoreV1Api api = new CoreV1Api(globalClient);

        try {
            okhttp3.Call call = api.listServiceForAllNamespacesCall(null, null, fieldSelector, labelSelector, null, null, null, null, null, null, null);
            ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>(){}.getType());

            try {
                String encoding = "utf8";
                List<String> contentTypes = resp.getHeaders().get("Content-Type");
                for(String contentType : contentTypes) {
                    String[] tokens = StringUtil.split(contentType, ";");
                    if (tokens.length > 1) {
                        String[] encodingTokens = StringUtil.split(tokens[1], "=");
                        if (encodingTokens.length == 2 && encodingTokens[0].toLowerCase().equals("charset")) {
                            encoding = encodingTokens[1];
                        }
                    }
                }

                JSONObject jsonResp = new JSONObject(new String(resp.getData(), encoding));

                MapValue ret = new MapValue();
                ret.put("service", toMap(jsonResp).getList("items"));
                return ret;
            } catch(JSONException e) {
                Logger.println("KubernetesAPIHelper", e);
            } catch(UnsupportedEncodingException e) {
                Logger.println("KubernetesAPIHelper", e);
            }
        } catch (ApiException e) {
            ExceptionUtil.printStack(e);
        }

        return new MapValue();
    }

    /**
     * One ingress lookup per field selector, merged into p under ingress.
     */
    public void populateIngress(ParamPack p) {
        for (String fieldSelector : getNamespaceSelector(p)) {
            populateAllKeys(p, getIngress(fieldSelector, getLabelSelector(p)));
        }
    }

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

				for (String contentType : contentTypes) {
					String[] tokens = StringUtil.split(contentType, ";");
					if (tokens.length > 1) {
						String[] encodingTokens = StringUtil.split(tokens[1], "=");
						if (encodingTokens.length == 2 && encodingTokens[0].toLowerCase().equals("charset")) {
							encoding = encodingTokens[1];
						}
					}
				}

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

		return new MapValue();
	}

	/**
	 * Merges unfiltered service, node, pod and ingress lists. Their keys differ, so none
	 * overwrites another, and a failed lookup adds nothing.
	 */
	public MapValue getAllResources() {
		MapValue ret = new MapValue();
		ret.putAll(this.getService(null, null));
		ret.putAll(this.getNode(null, null));
		ret.putAll(this.getPod(null, null));
		ret.putAll(this.getIngress(null, null));
		return ret;
	}

	/**
	 * Restricts the pod list to one node with a spec.nodeName field selector; for example, node n1
	 * gives spec.nodeName=n1.
	 */
	public MapValue getPodsByNodeName(String nodename) {
		return this.getPod("spec.nodeName=" + nodename, null);
	}

	/**
	 * Walks the watch cache rather than calling the API. A failure on one pod is logged and the
	 * remaining pods still go to h1.
	 */
	public void listPodsFromCache(H1<V1Pod> h1) throws Exception {
		StringKeyLinkedMap<V1Pod> allPodCache = getInstance().getAllPod();
		Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<V1Pod>> podEntries = allPodCache.entries();
		while (podEntries.hasMoreElements()) {
			StringKeyLinkedMap.StringKeyLinkedEntry<V1Pod> podStringKeyLinkedEntry = podEntries.nextElement();
			V1Pod pod = podStringKeyLinkedEntry.getValue();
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

	/**
	 * Fetches at most getMaxKubeQuery pages of pod_query_limit pods, following the continue token
	 * while it is non-empty. A null page uses up one attempt and retries with the same token. A
	 * handler exception is logged and skips the rest of that page, but not later pages.
	 */
	public void listPods(final H1<V1Pod> h1) throws Exception {
		CoreV1Api api = new CoreV1Api(this.globalClient);
		try {
			boolean next = true;
			String querycontinue = null;
			Integer limitThisTime = Configure.getInstance().pod_query_limit;
			for (int i = 0; next && i < Configure.getInstance().getMaxKubeQuery(); i++) {
				V1PodList v1podList = api.listPodForAllNamespaces(null, querycontinue, null, null,
						limitThisTime, null, null, null, null, null);
				// Skipping here leaves querycontinue unchanged, so the next attempt asks for the
				// same page.
				if (v1podList == null) {
					continue;
				}

				if (v1podList.getMetadata() != null) {
					querycontinue = v1podList.getMetadata().getContinue();
					next = StringUtil.isNotEmpty(querycontinue);
				} else {
					next = false;
				}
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

	/**
	 * One unpaged node list. A handler failure on one node is logged and the loop goes on.
	 */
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

	/**
	 * Unlike listNodes, an exception from the handler here reaches the caller and stops the loop.
	 */
	public void listServices(final H1<V1Service> h1) throws Exception {
		CoreV1Api api = new CoreV1Api(this.globalClient);
		try {
			V1ServiceList v1serviceList = api.listServiceForAllNamespaces(null, null, null, null, null, null, null,
					null, null, null);
			if (v1serviceList == null) {
				return;
			}

			for (V1Service service : v1serviceList.getItems()) {
				h1.process(service);
			}
		} catch (ApiException e) {
			ExceptionUtil.printStack(e);
		}

	}

	/**
	 * Finds the pod by name in any namespace, with a limit of 1, and reads the last tailLines
	 * lines of each container, limited to sinceSeconds when that is set. The map is keyed by
	 * container name. An ApiException is logged, and the logs read so far are returned.
	 */
	public MapValue getPodLastLog(String podname, int tailLines, Integer sinceSeconds) {
		MapValue lastLogs = new MapValue();
		CoreV1Api api = new CoreV1Api(this.globalClient);
		try {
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

	/**
	 * Lists events across namespaces with the given limit and field selector, and flattens each
	 * event into a MapValue. Times become epoch milliseconds from whole seconds, so any fraction
	 * of a second is dropped. A missing first or last timestamp becomes 0, while a missing
	 * event_time leaves that key out.
	 */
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
					// An event without a count (or a series without one) gives 0.
					ma.put("count", event.getCount() == null ? 0 : event.getCount().intValue());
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
						esMap.put("count", eventSeries.getCount() == null ? 0 : eventSeries.getCount().intValue());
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

	public String readEndpoints(String name, String namespace) throws ApiException {
		CoreV1Api api = new CoreV1Api(this.globalClient);
		api.readNamespacedEndpoints(name, namespace, null);
		return null;
	}

	/**
	 * Fetches the current manifest of an event's involved object by kind and sends it as a
	 * one-item StatGeneralPack plus a TagCountPack carrying eventUid. Kinds not listed below, and
	 * reads whose body cannot be decoded, send nothing. An ApiException from a read, for example
	 * for an object already deleted, goes to the caller.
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
		// PersistentVolume, StorageClass, ClusterRoleBinding, ClusterRole and Node are read by
		// name alone, because they are cluster-scoped.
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
		if (response == null) {
			return;
		}

		long time = DateUtil.now();
		JSONObject manifest = new JSONObject(response);
		JSONObject metadata = manifest.getJSONObject("metadata");
		// For a node, the uid in the fetched manifest, when present, replaces the involved
		// object's uid, so the stat pack carries the node's own uid.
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

		DataPackSender.send(securityMaster.OID, statGeneralPack.getPackType(), DataOutputX.toBytes(statGeneralPack));

		TagCountPack t = makeObjectManifestListTagCount(metadata, kind, eventUid, time);
		DataPackSender.send(securityMaster.OID, t.getPackType(), DataOutputX.toBytes(t));

		// The namespace config lists the project namespaces. When it is empty, only the main send
		// above happens.
		MapValue namespaceLookup = ConfigManager.getInstance().readConfig(Configure.getInstance().kube_namespace_config_name);
		if (namespaceLookup.isEmpty()) {
			return;
		}

		// In this method, cluster roles, cluster role bindings and nodes are not copied into
		// project namespaces.
		boolean sendNsProject = !("ClusterRole".equals(kind) || "ClusterRoleBinding".equals(kind)
				|| "Node".equals(kind));
		if (!sendNsProject) {
			return;
		}

		// namespaced objects go to their own namespace's project; objects without a namespace go to every project
		StringEnumer nsEnum = namespaceLookup.keys();
		while (nsEnum.hasMoreElements()) {
			String ns = nsEnum.nextString();
			// Example: namespace a with lookup {a, b} sends only to a. A PersistentVolume, which
			// has no namespace, is sent to both a and b.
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
	 * Reads one pod as raw JSON text, decoded with the charset from Content-Type. An unsupported
	 * charset is logged and gives null. An ApiException, for instance for a missing pod, goes to
	 * the caller. The finally block only logs, and only in debug mode.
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
			if (Configure.getInstance().debug) {
				Logger.println("KubernetesAPIHelper", "closing readPodData");
			}
		}
		return response;
	}

	/**
	 * Same raw read for a CronJob through the batch v1 API.
	 */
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

	/**
	 * Same raw read for a DaemonSet through the apps v1 API.
	 */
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

	/**
	 * Same raw read for a Deployment.
	 */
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

	/**
	 * Same raw read for a Job.
	 */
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

	/**
	 * Same raw read for a ReplicaSet.
	 */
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

	/**
	 * Same raw read for a StatefulSet.
	 */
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

	/**
	 * Same raw read for an Ingress through the networking v1 API.
	 */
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

	/**
	 * Same raw read for a Service.
	 */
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

	/**
	 * Same raw read for a ConfigMap.
	 */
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
	 * Cluster-scoped read of a PersistentVolume by name alone.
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
    
    

    
    /**
     * Same raw read for a PersistentVolumeClaim in its namespace.
     */
    public String readPersistentVolumeClaimData(String name, String namespace) throws ApiException {
        String resp = null;
        CoreV1Api api = new CoreV1Api(globalClient);
        Call call = api.readNamespacedPersistentVolumeClaimCall(name, namespace, null, null);

        ApiResponse<byte[]> pvcApiResponse = api.getApiClient().execute(call, new TypeToken<byte[]>() {
        }.getType());
        try {
            String encoding = getEncodingFromResponseHeader(pvcApiResponse);
            resp = new String(pvcApiResponse.getData(), encoding);
        } catch (UnsupportedEncodingException e) {
            Logger.println("KubernetesAPIHelper", e);
        } finally {
            if (Configure.getInstance().debug) {
                Logger.println("KubernetesAPIHelper", "closing readPersistentVolumeClaimData");
            }
        }
        return resp;
    }
    
    /**
     * Cluster-scoped read of a StorageClass through the storage v1 API.
     */
    public String readStorageClassData(String name) throws ApiException {
        String resp = null;
        StorageV1Api api = new StorageV1Api(globalClient);
        Call call = api.readStorageClassCall(name, null, null);

        ApiResponse<byte[]> scApiResponse = api.getApiClient().execute(call, new TypeToken<byte[]>() {
        }.getType());
        try {
            String encoding = getEncodingFromResponseHeader(scApiResponse);
            resp = new String(scApiResponse.getData(), encoding);
        } catch (UnsupportedEncodingException e) {
            Logger.println("KubernetesAPIHelper", e);
        } finally {
            if (Configure.getInstance().debug) {
                Logger.println("KubernetesAPIHelper", "closing readStorageClassData");
            }
        }
        return resp;
    }
    
    /**
     * Cluster-scoped read of a ClusterRoleBinding through the RBAC v1 API.
     */
    public String readClusterRoleBindingData(String name) throws ApiException {
        String resp = null;
        RbacAuthorizationV1Api api = new RbacAuthorizationV1Api(globalClient);
        Call call = api.readClusterRoleBindingCall(name, null, null);

        ApiResponse<byte[]> crbApiResponse = api.getApiClient().execute(call, new TypeToken<byte[]>() {
        }.getType());
        try {
            String encoding = getEncodingFromResponseHeader(crbApiResponse);
            resp = new String(crbApiResponse.getData(), encoding);
        } catch (UnsupportedEncodingException e) {
            Logger.println("KubernetesAPIHelper", e);
        } finally {
            if (Configure.getInstance().debug) {
                Logger.println("KubernetesAPIHelper", "closing readClusterRoleBindingData");
            }
        }
        return resp;
    }
    
    /**
     * Cluster-scoped read of a ClusterRole.
     */
    public String readClusterRoleData(String name) throws ApiException {
        String resp = null;
        RbacAuthorizationV1Api api = new RbacAuthorizationV1Api(globalClient);
        Call call = api.readClusterRoleCall(name, null, null);

        ApiResponse<byte[]> crApiResponse = api.getApiClient().execute(call, new TypeToken<byte[]>() {
        }.getType());
        try {
            String encoding = getEncodingFromResponseHeader(crApiResponse);
            resp = new String(crApiResponse.getData(), encoding);
        } catch (UnsupportedEncodingException e) {
            Logger.println("KubernetesAPIHelper", e);
        } finally {
            if (Configure.getInstance().debug) {
                Logger.println("KubernetesAPIHelper", "closing readClusterRoleData");
            }
        }
        return resp;
    }
    
    /**
     * Cluster-scoped read of a Node. sendInvolvedObjectManifest takes the node's uid from this
     * text.
     */
    public String readNodeData(String name) throws ApiException {
        String resp = null;
        CoreV1Api api = new CoreV1Api(globalClient);
        Call call = api.readNodeCall(name, null, null);

        ApiResponse<byte[]> nApiResponse = api.getApiClient().execute(call, new TypeToken<byte[]>() {
        }.getType());
        try {
            String encoding = getEncodingFromResponseHeader(nApiResponse);
            resp = new String(nApiResponse.getData(), encoding);
        } catch (UnsupportedEncodingException e) {
            Logger.println("KubernetesAPIHelper", e);
        } finally {
            if (Configure.getInstance().debug) {
                Logger.println("KubernetesAPIHelper", "closing readNodeData");
            }
        }
        return resp;
    }
    
    /**
     * Namespaced read of a Role through the RBAC v1 API.
     */
    public String readRoleData(String name, String namespace) throws ApiException {
        String resp = null;
        RbacAuthorizationV1Api api = new RbacAuthorizationV1Api(globalClient);
        Call call = api.readNamespacedRoleCall(name, namespace, null, null);

        ApiResponse<byte[]> rApiResponse = api.getApiClient().execute(call, new TypeToken<byte[]>() {
        }.getType());
        try {
            String encoding = getEncodingFromResponseHeader(rApiResponse);
            resp = new String(rApiResponse.getData(), encoding);
        } catch (UnsupportedEncodingException e) {
            Logger.println("KubernetesAPIHelper", e);
        } finally {
            if (Configure.getInstance().debug) {
                Logger.println("KubernetesAPIHelper", "closing readRoleData");
            }
        }
        return resp;
    }

    /**
     * Namespaced read of a ServiceAccount.
     */
    public String readServiceAccountData(String name, String namespace) throws ApiException {
        String resp = null;
        CoreV1Api api = new CoreV1Api(globalClient);
        Call call = api.readNamespacedServiceAccountCall(name, namespace, null, null);

        ApiResponse<byte[]> saApiResponse = api.getApiClient().execute(call, new TypeToken<byte[]>() {
        }.getType());
        try {
            String encoding = getEncodingFromResponseHeader(saApiResponse);
            resp = new String(saApiResponse.getData(), encoding);
        } catch (UnsupportedEncodingException e) {
            Logger.println("KubernetesAPIHelper", e);
        } finally {
            if (Configure.getInstance().debug) {
                Logger.println("KubernetesAPIHelper", "closing readServiceAccountData");
            }
        }
        return resp;
    }

    /**
     * Watches events in all namespaces, starting from eventResourceVersion, a static field that
     * carries over between calls. Recent ADDED and MODIFIED events go to their own handler, then
     * to onWarning and onNormal. The method returns when the stream ends or fails, leaving the
     * version set for the next call, or null after an error so that call starts without a version.
     */
    public void getKubernetesEvents(H1<KubernetesEvent> onAdded, H1<KubernetesEvent> onModified,
            H1<KubernetesEvent> onDeleted, H1<KubernetesEvent> onWarning, H1<KubernetesEvent> onNormal)
            throws Exception {
        CoreV1Api api = new CoreV1Api(globalClient);
        if (Configure.getInstance().debug) {
            Logger.green("getKubernetesEvents// eventResourceVersion=" + eventResourceVersion);
        }
        
        // createWatch is outside the try, so a failure to open the watch reaches the caller and
        // there is nothing to close.
        Watch<CoreV1Event> watch = Watch.createWatch(globalClient, api.listEventForAllNamespacesCall(null, null, null,
                                        null, null, null, eventResourceVersion, null, null, Boolean.TRUE, null),
                                            new TypeToken<Watch.Response<CoreV1Event>>() {
                                            }.getType());
        Logger.println("KubernetesAPIHelper", "createEventWatchSuccess");

        String eventType;
        CoreV1Event event;
        KubernetesEvent kubeEvent;
        boolean eventTypeErrorOccurred = false;
        try {
            for (Watch.Response<CoreV1Event> response : watch) {
                event = response.object;
                // An event without an object clears the version and is skipped.
                if (event == null) {
                    eventResourceVersion = null;
                    if (Configure.getInstance().debug) {
                        Logger.red("EVENT-NULL//type=" + response.type + "status=" + response.status);
                    }
                    continue;
                } else {
                    if (event.getLastTimestamp() != null) {
                        long eventLastSeen = event.getLastTimestamp().toEpochSecond() * 1000;
                        long now = DateUtil.currentTime();
                        // Events last seen more than eventSkipTime seconds ago are skipped, but
                        // the version still advances past them. Example: with eventSkipTime 15, a
                        // lastTimestamp 20 seconds ago is skipped and one 10 seconds ago is
                        // processed. Events without a lastTimestamp are never skipped by this
                        // check.
                        if (now - eventLastSeen > (1000L * Configure.getInstance().eventSkipTime)) {
                            if (Configure.getInstance().debug) {
                                Logger.println("LASTSEEN-15S-AGO", "now=" + now + "//eventLastSeen=" + eventLastSeen);
                            }
                            eventResourceVersion = event.getMetadata().getResourceVersion();
                            continue;
                        }
                    }
                }
                try {
                    kubeEvent = new KubernetesEvent(event);
                    eventType = response.type;
                    switch (eventType) {
                    case "ADDED":
                        kubeEvent.watchEventType = "ADDED";
                        onAdded.process(kubeEvent);
                        // Each event goes to both onWarning and onNormal; this code does not check
                        // the event type before calling them.
                        onWarning.process(kubeEvent);
                        onNormal.process(kubeEvent);
                        break;
                    case "MODIFIED":
                        kubeEvent.watchEventType = "MODIFIED";
                        onModified.process(kubeEvent);
                        onWarning.process(kubeEvent);
                        onNormal.process(kubeEvent);
                        break;
                    // DELETED events call no handler and, given the check below, do not advance
                    // the version.
                    case "DELETED":
                        break;
                    case "ERROR":
                        if (Configure.getInstance().debug) {
                            Logger.red("EVENT-ERROR//type=" + response.type + "//status=" + response.status);
                        }
                        // The flag stays set for the rest of this call, so every later event
                        // clears the version instead of advancing it.
                        eventTypeErrorOccurred = true;
                        eventResourceVersion = null;
                        break;
                    default:
                        if (Configure.getInstance().debug) {
                            Logger.red("EVENT-UNKNOWN//type=" + response.type + "//status=" + response.status);
                        }
                    }
                    if (!eventTypeErrorOccurred) {
                        if (Configure.getInstance().debug) {
                            Logger.red("EVENT-STD//" + "type=" + response.type + "// name="
                                    + response.object.getMetadata().getName() + "//status=" + response.status);
                        }
                        if (!response.type.equalsIgnoreCase("DELETED")) {
                            eventResourceVersion = event.getMetadata().getResourceVersion();
                        }
                    } else {
                        eventResourceVersion = null;
                    }
                } catch (Exception e) {
                    // A handler failure is logged for that event and the watch goes on, without
                    // advancing the version for it.
                    Logger.red("EVENT-ERROR//" + "name=" + event.getMetadata().getName() + "type=" + response.type);
                }
            }
        } catch(Exception e) {
            Logger.println("KubernetesAPIHelper", "AfterCreateWatchEventError:"+e.getMessage());
        } finally {
            Logger.println("KubernetesAPIHelper", "closing getKubernetesEvent ");
            try {
                // Closing in finally releases the connection, whatever ended the loop.
                watch.close();
            } catch (IOException e) {
                Logger.println("KubernetesAPIHelper", e);
            }
        }
        //에러가 생긴것이므로 처음부터 읽는다.
        if (eventTypeErrorOccurred)
            eventResourceVersion = null;
    }

    /**
     * Each serviceName value may hold several namespace:name pairs separated by commas; for
     * example, default:web,kube-system:dns gives two lookups. A pair without exactly one colon is
     * skipped. The full service objects go under describeServices, and a failed lookup adds an
     * empty map.
     */
    public void populateDescribeService(ParamPack p) {
        MapValue ret = new MapValue();
        ListValue describeServices = ret.newList("describeServices");
        if (p.containsKey("serviceName")) {
            ListValue serviceNamesList = p.getList("serviceName");
            Iterator<Value> serviceNamesIter = serviceNamesList.iterator();
            while (serviceNamesIter.hasNext()) {
                Value serviceNameValue = serviceNamesIter.next();
                String[] serviceNames = StringUtil.split(serviceNameValue.toString(), ",");
                for (String namespaceAndName : serviceNames) {
                    String[] namespaceAndNameTokens = StringUtil.split(namespaceAndName, ":");
                    if (namespaceAndNameTokens.length == 2) {
                        String namespace = namespaceAndNameTokens[0];
                        String serviceName = namespaceAndNameTokens[1];
                        MapValue serviceMap = getDescribeService(namespace, serviceName);
                        describeServices.add(serviceMap);
                    }
                }
            }
        }
        populateAllKeys(p, ret);
    }

    /**
     * Returns the whole service object converted by toMap, or an empty map after logging an error.
     */
    private MapValue getDescribeService(String namespace, String serviceName) {
        CoreV1Api v1api = new CoreV1Api(globalClient);
        try {
            Call call = v1api.readNamespacedServiceCall(serviceName, namespace, null, null);

            ApiResponse<byte[]> nApiResponse = v1api.getApiClient().execute(call, new TypeToken<byte[]>() {
            }.getType());
            JSONObject jsonResp;
            try {
                String encoding = "utf8";
                List<String> contentTypes = nApiResponse.getHeaders().get("Content-Type");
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

                jsonResp = new JSONObject(new String(nApiResponse.getData(), encoding));

                return toMap(jsonResp);
            } catch (JSONException | UnsupportedEncodingException e) {
                Logger.println("KubernetesAPIHelper", e);
            }
        } catch (ApiException e) {
            ExceptionUtil.printStack(e);
        }
        return new MapValue();
    }

    /**
     * Each nodeName value may hold several names separated by commas. Each name is looked up, and
     * its full node object is added under describeNodes.
     */
    public void populateDescribeNodes(ParamPack p) {
        MapValue ret = new MapValue();
        ListValue describeNodes = ret.newList("describeNodes");
        if (p.containsKey("nodeName")) {
            ListValue nodeNameList = p.getList("nodeName");
            Iterator<Value> nodeNameIter = nodeNameList.iterator();
            while (nodeNameIter.hasNext()) {
                Value nodeNameValue = nodeNameIter.next();
                String[] nodeNames = StringUtil.split(nodeNameValue.toString(), ",");
                for (String nodeName : nodeNames) {
                    MapValue nodeMap = getDescribeNode(nodeName);
                    describeNodes.add(nodeMap);
                }
            }
        }
        populateAllKeys(p, ret);
    }

    /**
     * Returns the whole node object converted by toMap, or an empty map after logging an error.
     */
    private MapValue getDescribeNode(String nodeName) {
        CoreV1Api v1api = new CoreV1Api(globalClient);
        try {
            Call call = v1api.readNodeCall(nodeName, null, null);

            ApiResponse<byte[]> nApiResponse = v1api.getApiClient().execute(call, new TypeToken<byte[]>() {
            }.getType());
            JSONObject jsonResp;
            try {
                String encoding = "utf8";
                List<String> contentTypes = nApiResponse.getHeaders().get("Content-Type");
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
                jsonResp = new JSONObject(new String(nApiResponse.getData(), encoding));

                return toMap(jsonResp);
            } catch (JSONException | UnsupportedEncodingException e) {
                Logger.println("KubernetesAPIHelper", e);
            }
        } catch (ApiException e) {
            ExceptionUtil.printStack(e);
        }
        return new MapValue();
    }
    
    public MapValue getPodnameReplicasetLookup() {
        return podReplicasetLookup;
    }

    /**
     * Null until updatePodMetadata has run once, because the constructor does not set it.
     */
    public MapValue getPodnameReplicationcontrollerLookup() {
        return podReplicationcontrollerLookup;
    }

    public Value getPerfValue(String key) {
        return perfCache.intern(key);
    }
    
    /**
     * Every exception, including one from the handler, is logged here. A caller such as
     * populateReplicaSetCache therefore keeps whatever was added before the failure.
     */
    public void listReplicas(H1<V1ReplicaSet> h1) {
        AppsV1Api api = new AppsV1Api(globalClient);
        try {
            V1ReplicaSetList replicaSets = api.listReplicaSetForAllNamespaces(null, null, null, null, null, null, null,
                    null, null, null);
            for (V1ReplicaSet replicaSet : replicaSets.getItems()) {
                h1.process(replicaSet);
            }
        } catch (Exception e) {
            ExceptionUtil.printStack(e);
        }
    }

    /**
     * Same unpaged list and blanket catch as listReplicas, for DaemonSets.
     */
    public void listDaemonSets(H1<V1DaemonSet> h1) {
        AppsV1Api api = new AppsV1Api(globalClient);
        try {
            V1DaemonSetList daemonSets = api.listDaemonSetForAllNamespaces(null, null, null, null, null, null, null,
                    null, null, null);
            for (V1DaemonSet daemonSet : daemonSets.getItems()) {
                h1.process(daemonSet);
            }
        } catch (Exception e) {
            ExceptionUtil.printStack(e);
        }
    }

    /**
     * Both overloads store the value as given, replacing any earlier value under the key.
     */
    public void setPerfValue(String key, FloatValue v) {
        perfCache.put(key, v);
    }

    public void setPerfValue(String key, DecimalValue v) {
        perfCache.put(key, v);
    }

    public MapValue getCoNsLookup() {
        return coNsLookup;
    }

    /**
     * One role lookup per field selector, merged into p under role.
     */
    public void populateRole(ParamPack p) {
        for (String fieldSelector : getNamespaceSelector(p)) {
            populateAllKeys(p, getAllRoles(fieldSelector, getLabelSelector(p)));
        }
    }

    
    

    /**
     * Fetches one raw page of roles in all namespaces, starting at _continue.
     */
    private ApiResponse<byte[]> getRoleAPI(String _continue, String fieldSelector, String labelSelector) throws ApiException {
        RbacAuthorizationV1Api api = new RbacAuthorizationV1Api(globalClient);
        Call call = api.listRoleForAllNamespacesCall(null, _continue, fieldSelector, labelSelector, null, null, null, null, null, null, null);
        return api.getApiClient().execute(call, new TypeToken<byte[]>() {}.getType());
    }

    
    /**
     * Collects every page into one list under role. Each page's continue token comes from its
     * metadata, and the loop ends when the token is empty. An ApiException is logged and gives an
     * empty map, dropping any pages already read.
     */
    private MapValue getAllRoles(String fieldSelector, String labelSelector) {
        try {
            ListValue items = new ListValue();
            String _continue = null;
            do {
                ApiResponse<byte[]> resp = getRoleAPI(_continue, fieldSelector, labelSelector);
                _continue = null;
                try {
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
                    if (jsonResp.has("metadata")) {
                        JSONObject metadata = jsonResp.getJSONObject("metadata");
                        if (metadata.has("continue")) {
                            // The token is cleared before each page is read, so a page whose body
                            // fails to parse ends the paging.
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
            ret.put("role", items);
            return ret;
        } catch (ApiException e) {
            ExceptionUtil.printStack(e);
        }
        return new MapValue();
    }

    

    /**
     * One role binding lookup per field selector, merged into p under roleBinding.
     */
    public void populateRoleBinding(ParamPack p) {
        for (String fieldSelector : getNamespaceSelector(p)) {
            populateAllKeys(p, getAllRoleBindings(fieldSelector, getLabelSelector(p)));
        }
    }

    /**
     * Same paging as getAllRoles, for role bindings in all namespaces.
     */
    private MapValue getAllRoleBindings(String fieldSelector, String labelSelector) {
        try {

            ListValue items = new ListValue();
            String _continue = null;
            do {
                ApiResponse<byte[]> resp = getRoleBindingAPI(_continue, fieldSelector, labelSelector);
                _continue = null;
                try {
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
            ret.put("roleBinding", items);
            return ret;
        } catch (ApiException e) {
            ExceptionUtil.printStack(e);
        }
        return new MapValue();
    }

    private ApiResponse<byte[]> getRoleBindingAPI(String _continue, String fieldSelector, String labelSelector) throws ApiException {
        RbacAuthorizationV1Api api = new RbacAuthorizationV1Api(globalClient);
        Call call = api.listRoleBindingForAllNamespacesCall(null, _continue, fieldSelector, labelSelector, null, null, null, null, null, null, null);
        return api.getApiClient().execute(call, new TypeToken<byte[]>() {}.getType());
    }

    /**
     * One cluster role lookup per selector, merged under clusterRole.
     */
    public void populateClusterRole(ParamPack p) {
        for (String fieldSelector : getNamespaceSelector(p)) {
            populateAllKeys(p, getAllClusterRoles(fieldSelector, getLabelSelector(p)));
        }
    }

	/**
	 * Same paging for cluster roles. A token left over from a page that failed to parse is already
	 * cleared, so that page ends the loop.
	 */
	private MapValue getAllClusterRoles(String fieldSelector, String labelSelector) {
		try {
			ListValue items = new ListValue();

			String _continue = null;
			do {
				ApiResponse<byte[]> resp = getClusterRoleAPI(_continue, fieldSelector, labelSelector);
				_continue = null;
				try {
					String encoding = "utf8";
					List<String> contentTypes = resp.getHeaders().get("Content-Type");
					for (String contentType : contentTypes) {
						String[] tokens = StringUtil.split(contentType, ";");
						if (tokens.length > 1) {
							String[] encodingTokens = StringUtil.split(tokens[1], "=");
							if (encodingTokens.length == 2 && encodingTokens[0].toLowerCase().equals("charset")) {
								encoding = encodingTokens[1];
							}
						}
					}

					JSONObject jsonResp = new JSONObject(new String(resp.getData(), encoding));
					ListValue itemsThistime = toMap(jsonResp).getList("items");
					if (itemsThistime != null) {
						items.addAll(itemsThistime);
					}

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
			ret.put("clusterRole", items);
			return ret;
		} catch (ApiException e) {
			ExceptionUtil.printStack(e);
			return new MapValue();
		}
	}

	private ApiResponse<byte[]> getClusterRoleAPI(String _continue, String fieldSelector, String labelSelector)
			throws ApiException {
		RbacAuthorizationV1Api api = new RbacAuthorizationV1Api(globalClient);
		Call call = api.listClusterRoleCall(null, null, _continue, fieldSelector, labelSelector, null, null, null, null,
				null, null);
		return api.getApiClient().execute(call, new TypeToken<byte[]>() {
		}.getType());
	}

	/**
	 * One cluster role binding lookup per selector, merged under clusterRoleBinding.
	 */
	public void populateClusterRoleBinding(ParamPack p) {
		for (String fieldSelector : getNamespaceSelector(p)) {
			populateAllKeys(p, getAllClusterRoleBindings(fieldSelector, getLabelSelector(p)));	
		}
	}

	private ApiResponse<byte[]> getClusterRoleBindingAPI(String _continue, String fieldSelector, String labelSelector)
			throws ApiException {
		RbacAuthorizationV1Api api = new RbacAuthorizationV1Api(globalClient);
		Call call = api.listClusterRoleBindingCall(null, null, _continue, fieldSelector, labelSelector, null, null, null,
				null, null, null);
		return api.getApiClient().execute(call, new TypeToken<byte[]>() {
		}.getType());
	}

	/**
	 * Same paging for cluster role bindings.
	 */
	private MapValue getAllClusterRoleBindings(String fieldSelector, String labelSelector) {
		try {
			ListValue items = new ListValue();

			String _continue = null;
			do {
				ApiResponse<byte[]> resp = getClusterRoleBindingAPI(_continue, fieldSelector, labelSelector);
				_continue = null;
				try {
					String encoding = "utf8";
					List<String> contentTypes = resp.getHeaders().get("Content-Type");
					for (String contentType : contentTypes) {
						String[] tokens = StringUtil.split(contentType, ";");
						if (tokens.length > 1) {
							String[] encodingTokens = StringUtil.split(tokens[1], "=");
							if (encodingTokens.length == 2 && encodingTokens[0].toLowerCase().equals("charset")) {
								encoding = encodingTokens[1];
							}
						}
					}

					JSONObject jsonResp = new JSONObject(new String(resp.getData(), encoding));
					ListValue itemsThistime = toMap(jsonResp).getList("items");
					if (itemsThistime != null) {
						items.addAll(itemsThistime);
					}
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
			ret.put("clusterRoleBinding", items);
			return ret;
		} catch (ApiException e) {
			ExceptionUtil.printStack(e);
			return new MapValue();
		}
	}	
	
	/**
	 * One claim lookup per selector, merged under pvc.
	 */
	public void populatePVC(ParamPack p) {
		for (String fieldSelector : getNamespaceSelector(p)) {
			populateAllKeys(p, getAllPersistentVolumeClaims(fieldSelector, getLabelSelector(p)));
		}		
	}

	/**
	 * Pages through claims in all namespaces and collects them under pvc. An ApiException gives an
	 * empty map.
	 */
	private MapValue getAllPersistentVolumeClaims(String fieldSelector, String labelSelector) {
		CoreV1Api api = new CoreV1Api(globalClient);

		try {
			ListValue items = new ListValue();
			String _continue = null;

			do {
				Call call = api.listPersistentVolumeClaimForAllNamespacesCall(null, _continue, fieldSelector,
						labelSelector, null, null, null, null, null, null, null);
				ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {
				}.getType());
				_continue = null;

				try {
					String encoding = "utf8";
					List<String> contentTypes = resp.getHeaders().get("Content-Type");
					for (String contentType : contentTypes) {
						String[] tokens = StringUtil.split(contentType, ";");
						if (tokens.length > 1) {
							String[] encodingTokens = StringUtil.split(tokens[1], "=");
							if (encodingTokens.length == 2 && encodingTokens[0].toLowerCase().equals("charset")) {
								encoding = encodingTokens[1];
							}
						}
					}

					JSONObject jsonResp = new JSONObject(new String(resp.getData(), encoding));
					ListValue itemsThistime = toMap(jsonResp).getList("items");
					if (itemsThistime != null) {
						items.addAll(itemsThistime);
					}
					if (jsonResp.has("metadata")) {
						JSONObject metadata = jsonResp.getJSONObject("metadata");
						if (metadata.has("continue")) {
							_continue = metadata.getString("continue");
						}
					}
				} catch (JSONException e) {
					 Logger.println("KubernetesAPIHelper", e);
				} catch (UnsupportedEncodingException e) {
					 Logger.println("KubernetesAPIHelper",e);
				}
			} while (!StringUtil.isEmpty(_continue));

			MapValue ret = new MapValue();
			ret.put("pvc", items);
			return ret;
		} catch (ApiException e) {
			ExceptionUtil.printStack(e);
			return new MapValue();
		}
	}


	/**
	 * The CRD name comes from the cmd key of p and has to match a cached CRD's metadata.name. With
	 * no match the result is empty, and p gains nothing.
	 */
	public void populateCustomResource(ParamPack p) {
		String crdName = p.getText("cmd");
		for (String fieldSelector : getNamespaceSelector(p)) {
			populateAllKeys(p, getCustomResource(crdName, fieldSelector,
					getLabelSelector(p)));
		}
	}

	/**
	 * One CRD lookup per selector, merged under CustomResourceDefinition.
	 */
	public void populateCustomResourceDefinition(ParamPack p) {
		for (String fieldSelector : getNamespaceSelector(p)) {
			populateAllKeys(p, getCustomResourceDefinition(fieldSelector,
					getLabelSelector(p)));
		}
	}


	/**
	 * One job lookup per selector, merged under job.
	 */
	public void populateJOB(ParamPack p) {
		for (String fieldSelector : getNamespaceSelector(p)) {
			populateAllKeys(p, getAllJobs(fieldSelector, getLabelSelector(p)));
		}		
	}

	/**
	 * Looks up the group, first version and plural of the named CRD among the cached definitions,
	 * where the last match wins. It then pages through that resource cluster-wide with the
	 * manifest fetch limit and returns the items under the CRD name.
	 */
	private MapValue getCustomResource(String crdName, String fieldSelector, String labelSelector) {
		StringKeyLinkedMap<V1CustomResourceDefinition> crdMap = getAllCustomResourceDefinition();
		Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<V1CustomResourceDefinition>> entries = crdMap.entries();
		String group = null;
		String version = null;
		String plural = null;
		while (entries.hasMoreElements()) {
			StringKeyLinkedMap.StringKeyLinkedEntry<V1CustomResourceDefinition> entry = entries.nextElement();
			V1CustomResourceDefinition crd = entry.getValue();
			if (crdName.equals(crd.getMetadata().getName()) ) {
				group = crd.getSpec().getGroup();
				version = crd.getSpec().getVersions().get(0).getName();
				plural = crd.getSpec().getNames().getPlural();
			}
		}

		if (group == null || version == null || plural == null) {
			return new MapValue();
		}

		CustomObjectsApi customObjectsApi = new CustomObjectsApi(globalClient);

		Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;

		try {
			ListValue items = new ListValue();

			String _continue = null;
			do {
				Call call = customObjectsApi.listClusterCustomObjectCall(group, version, plural, null,
						null, _continue, fieldSelector, labelSelector, limit, null, null, null, null, null);
				ApiResponse<byte[]> resp = customObjectsApi.getApiClient().execute(call, new TypeToken<byte[]>() {
				}.getType());
				// the last page carries no continue token
				_continue = null;
				try {
					String encoding = "utf8";
					List<String> contentTypes = resp.getHeaders().get("Content-Type");
					for (String contentType : contentTypes) {
						String[] tokens = StringUtil.split(contentType, ";");
						if (tokens.length > 1) {
							String[] encodingTokens = StringUtil.split(tokens[1], "=");
							if (encodingTokens.length == 2 && encodingTokens[0].toLowerCase().equals("charset")) {
								encoding = encodingTokens[1];
							}
						}
					}

					JSONObject jsonResp = new JSONObject(new String(resp.getData(), encoding));
					ListValue itemsThistime = toMap(jsonResp).getList("items");
					if (itemsThistime != null) {
						items.addAll(itemsThistime);
					}
					if (jsonResp.has("metadata")) {
						JSONObject metadata = jsonResp.getJSONObject("metadata");
						if (metadata.has("continue")) {
							_continue = metadata.getString("continue");
						}
					}
				} catch (JSONException | UnsupportedEncodingException e) {
					Logger.println("KubernetesAPIHelper", e);
				}
			} while (!StringUtil.isEmpty(_continue));

			MapValue ret = new MapValue();
			ret.put(crdName, items);
			return ret;
		} catch (Exception e) {
			ExceptionUtil.printStack(e);
			return new MapValue();
		}
	}

	/**
	 * Pages through CRDs with the given selectors and collects them under
	 * CustomResourceDefinition.
	 */
	private MapValue getCustomResourceDefinition(String fieldSelector, String labelSelector) {
		ApiextensionsV1Api api = new ApiextensionsV1Api(globalClient);

		try {
			ListValue items = new ListValue();
			String _continue = null;

			do {
				Call call = api.listCustomResourceDefinitionCall(null, null, _continue, fieldSelector,
						labelSelector, null, null, null, null, null, null);
				ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {
				}.getType());
				_continue = null;

				try {
					String encoding = "utf8";
					List<String> contentTypes = resp.getHeaders().get("Content-Type");
					for (String contentType : contentTypes) {
						String[] tokens = StringUtil.split(contentType, ";");
						if (tokens.length > 1) {
							String[] encodingTokens = StringUtil.split(tokens[1], "=");
							if (encodingTokens.length == 2 && encodingTokens[0].toLowerCase().equals("charset")) {
								encoding = encodingTokens[1];
							}
						}
					}

					JSONObject jsonResp = new JSONObject(new String(resp.getData(), encoding));
					ListValue itemsThistime = toMap(jsonResp).getList("items");
					if (itemsThistime != null) {
						items.addAll(itemsThistime);
					}
					if (jsonResp.has("metadata")) {
						JSONObject metadata = jsonResp.getJSONObject("metadata");
						if (metadata.has("continue")) {
							_continue = metadata.getString("continue");
						}
					}
				} catch (JSONException | UnsupportedEncodingException e) {
					 Logger.println("KubernetesAPIHelper",e);
				}
			} while (!StringUtil.isEmpty(_continue));

			MapValue ret = new MapValue();
			ret.put("CustomResourceDefinition", items);
			return ret;
		} catch (ApiException e) {
			 ExceptionUtil.printStack(e);
			return new MapValue();
		}
	}

	/**
	 * Pages through jobs in all namespaces and collects them under job.
	 */
	private MapValue getAllJobs(String fieldSelector, String labelSelector) {
		BatchV1Api api = new BatchV1Api(globalClient);
		try {
			ListValue items = new ListValue();
			String _continue = null;
			do {
				Call call = api.listJobForAllNamespacesCall(null, _continue, fieldSelector, labelSelector, null, null,
						null, null, null, null, null);
				ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {
				}.getType());
				_continue = null;
				try {
					String encoding = "utf8";
					List<String> contentTypes = resp.getHeaders().get("Content-Type");
					for (String contentType : contentTypes) {
						String[] tokens = StringUtil.split(contentType, ";");
						if (tokens.length > 1) {
							String[] encodingTokens = StringUtil.split(tokens[1], "=");
							if (encodingTokens.length == 2 && encodingTokens[0].toLowerCase().equals("charset")) {
								encoding = encodingTokens[1];
							}
						}
					}
					JSONObject jsonResp = new JSONObject(new String(resp.getData(), encoding));
					ListValue itemsThistime = toMap(jsonResp).getList("items");
					if (itemsThistime != null) {
						items.addAll(itemsThistime);
					}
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
			ret.put("job", items);
			return ret;
		} catch (ApiException e) {
			ExceptionUtil.printStack(e);
			return new MapValue();
		}
	}	

	/**
	 * One CronJob lookup per selector, merged under cronJob.
	 */
	public void populateCronJob(ParamPack p) {
		for (String fieldSelector : getNamespaceSelector(p)) {
			populateAllKeys(p, getAllCronJobs(fieldSelector, getLabelSelector(p)));
		}		
	}

	/**
	 * Pages through CronJobs in all namespaces and collects them under cronJob.
	 */
	private MapValue getAllCronJobs(String fieldSelector, String labelSelector) {
		BatchV1Api api = new BatchV1Api(globalClient);
		try {
			ListValue items = new ListValue();
			String _continue = null;
			do {
				Call call = api.listCronJobForAllNamespacesCall(null, _continue, fieldSelector, labelSelector, null,
						null, null, null, null, null, null);
				ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {
				}.getType());
				_continue = null;
				try {
					String encoding = "utf8";
					List<String> contentTypes = resp.getHeaders().get("Content-Type");
					for (String contentType : contentTypes) {
						String[] tokens = StringUtil.split(contentType, ";");
						if (tokens.length > 1) {
							String[] encodingTokens = StringUtil.split(tokens[1], "=");
							if (encodingTokens.length == 2 && encodingTokens[0].toLowerCase().equals("charset")) {
								encoding = encodingTokens[1];
							}
						}
					}
					JSONObject jsonResp = new JSONObject(new String(resp.getData(), encoding));
					ListValue itemsThistime = toMap(jsonResp).getList("items");
					if (itemsThistime != null) {
						items.addAll(itemsThistime);
					}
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
			ret.put("cronJob", items);
			return ret;
		} catch (ApiException e) {
			ExceptionUtil.printStack(e);
			return new MapValue();
		}
	}	

	/**
	 * One StatefulSet lookup per selector, merged under statefulSet.
	 */
	public void populateStatefulSet(ParamPack p) {
		for (String fieldSelector : getNamespaceSelector(p)) {
			populateAllKeys(p, getAllStatefulSet(fieldSelector, getLabelSelector(p)));
		}		
	}

	/**
	 * Pages through StatefulSets in all namespaces and collects them under statefulSet.
	 */
	private MapValue getAllStatefulSet(String fieldSelector, String labelSelector) {
		AppsV1Api api = new AppsV1Api(globalClient);
		try {
			ListValue items = new ListValue();
			String _continue = null;
			do {
				Call call = api.listStatefulSetForAllNamespacesCall(null, _continue, fieldSelector, labelSelector, null,
						null, null, null, null, null, null);
				ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {
				}.getType());
				_continue = null;
				try {
					String encoding = "utf8";
					List<String> contentTypes = resp.getHeaders().get("Content-Type");
					for (String contentType : contentTypes) {
						String[] tokens = StringUtil.split(contentType, ";");
						if (tokens.length > 1) {
							String[] encodingTokens = StringUtil.split(tokens[1], "=");
							if (encodingTokens.length == 2 && encodingTokens[0].toLowerCase().equals("charset")) {
								encoding = encodingTokens[1];
							}
						}
					}
					JSONObject jsonResp = new JSONObject(new String(resp.getData(), encoding));
					ListValue itemsThistime = toMap(jsonResp).getList("items");
					if (itemsThistime != null) {
						items.addAll(itemsThistime);
					}
					if (jsonResp.has("metadata")) {
						JSONObject metadata = jsonResp.getJSONObject("metadata");
						if (metadata.has("continue")) {
							_continue = metadata.getString("continue");
						}
					}
				} catch (JSONException e) {
					ExceptionUtil.printStack(e);
				} catch (UnsupportedEncodingException e) {
					ExceptionUtil.printStack(e);
				}
			} while (!StringUtil.isEmpty(_continue));
			MapValue ret = new MapValue();
			ret.put("statefulSet", items);
			return ret;
		} catch (ApiException e) {
			ExceptionUtil.printStack(e);
			return new MapValue();
		}
	}

	/**
	 * One service account lookup per selector, merged under serviceAccount.
	 */
	public void populateServiceAccount(ParamPack p) {
		for (String fieldSelector : getNamespaceSelector(p)) {
			populateAllKeys(p, getAllServiceAccount(fieldSelector, getLabelSelector(p)));
		}		
	}

	/**
	 * Pages through service accounts in all namespaces and collects them under serviceAccount.
	 */
	private MapValue getAllServiceAccount(String fieldSelector, String labelSelector) {
		CoreV1Api api = new CoreV1Api(globalClient);
		try {
			ListValue items = new ListValue();
			String _continue = null;
			do {
				Call call = api.listServiceAccountForAllNamespacesCall(null, _continue, fieldSelector, labelSelector,
						null, null, null, null, null, null, null);
				ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {
				}.getType());
				_continue = null;
				try {
					String encoding = "utf8";
					List<String> contentTypes = resp.getHeaders().get("Content-Type");
					for (String contentType : contentTypes) {
						String[] tokens = StringUtil.split(contentType, ";");
						if (tokens.length > 1) {
							String[] encodingTokens = StringUtil.split(tokens[1], "=");
							if (encodingTokens.length == 2 && encodingTokens[0].toLowerCase().equals("charset")) {
								encoding = encodingTokens[1];
							}
						}
					}
					JSONObject jsonResp = new JSONObject(new String(resp.getData(), encoding));
					ListValue itemsThistime = toMap(jsonResp).getList("items");
					if (itemsThistime != null) {
						items.addAll(itemsThistime);
					}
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
			ret.put("serviceAccount", items);
			return ret;
		} catch (ApiException e) {
			ExceptionUtil.printStack(e);
			return new MapValue();
		}
	}		
	
	/**
	 * One ConfigMap lookup per selector, merged under configMap.
	 */
	public void populateConfigMap(ParamPack p) {
		for (String fieldSelector : getNamespaceSelector(p)) {
			populateAllKeys(p, getAllConfigMap(fieldSelector, getLabelSelector(p)));
		} 
	}

	/**
	 * Pages through ConfigMaps in all namespaces and collects them under configMap.
	 */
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
				_continue = null;
				try {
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
	 * One StorageClass lookup per selector, merged under storageClass.
	 */
	public void populateStorageClass(ParamPack p) {
		for (String fieldSelector : getNamespaceSelector(p)) {
			populateAllKeys(p, getAllStorageClass(fieldSelector, getLabelSelector(p)));
		}
	}

	/**
	 * Pages through StorageClasses and collects them under storageClass.
	 */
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
				_continue = null;
				try {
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

	/**
	 * Tails the logs of every container that has a container ID, without end. Each pass lists all
	 * pods, builds one log request per container covering the seconds since that container's last
	 * request, runs the requests one at a time, and passes each line to h4.process with the
	 * namespace, the container's attribute map, the line and the fetch time. It then sleeps one
	 * second. An IOException from a log request ends the method.
	 */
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
				// The map of last request times is rebuilt every 100 passes, so after that each
				// container's next request reaches back 10 seconds again.
				for (int pass = 0; pass < 100; pass++) {
					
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
									// A container seen twice in one pass is requested only once.
									if (containerLogRequestMap.containsKey(containerId)) {
										continue;
									}
									long now = DateUtil.currentTime();
									// Example: a last request 2500 ms ago gives 2 seconds. One 800
									// ms ago gives 0, so the container is skipped this pass and
									// its time is not updated.
									int lastSeconds = (int) ((now - lastSecondsMap.intern(containerId)) / 1000);
									if (lastSeconds < 1) {
										continue;
									}
									Call call = api.readNamespacedPodLogCall(podname, namespace, co.getName(), null,
											null, null, null, null, lastSeconds, null, null, null);
									lastSecondsMap.put(containerId, now);
									containerLogRequestMap.put(containerId, call);
									StringKeyLinkedMap<String> attr = containerAttr.intern(containerId);
									attr.put("podname", podname);
									attr.put("containerid", containerId);
									if (pod.getMetadata() != null && pod.getMetadata().getOwnerReferences() != null) {
										// When a pod has several owner references, the kind, name
										// and uid of the last one remain.
										for (V1OwnerReference ref : pod.getMetadata().getOwnerReferences()) {
											attr.put("owner_kind", ref.getKind());
											attr.put("owner_name", ref.getName());
											attr.put("owner_id", ref.getUid());
										}
									}
									attr.put("namespace", namespace);
								}
							}
						}
					});
					for (String containerId : containerLogRequestMap.keyArray()) {
						StringKeyLinkedMap<String> attr = containerAttr.intern(containerId);
						long now = DateUtil.currentTime();
						Call call = containerLogRequestMap.get(containerId);
						Response r = call.execute();
						if (r != null) {
							// The body is split on newlines, and each piece is passed to h4 as one
							// line.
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

	/**
	 * One unpaged namespace list, with each namespace passed to h1. An ApiException is logged.
	 */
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

	/**
	 * One unpaged deployment list in all namespaces, with each item passed to h1.
	 */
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
	 * Rebuilds the pod-to-owner and container-to-namespace lookups from the given pods into new
	 * maps, then swaps the fields, so a reader sees either the old map or the new one, never a
	 * half-built one. Pods are keyed by name alone, so when two namespaces hold same-named pods,
	 * the later pod's owner is kept.
	 */
	public void updatePodMetadata(List<V1PodSimple> pods) {
		MapValue newCoNsLookup = new MapValue();
		MapValue newPodReplicasetLookup = new MapValue();
		MapValue newPodReplicationControllerLookup = new MapValue();
		MapValue newPodJobLookup = new MapValue();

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

	/**
	 * Passes each cached perf value whose key starts with prefix to h2, skipping null entries.
	 */
	public void searchPerfValues(String prefix, H2<String, Value> h2) throws Exception {
		for (String k : perfCache.keyArray()) {
			if (k.startsWith(prefix)) {
				Value v = perfCache.get(k);
				if (v != null) {
					h2.process(k, v);
				}
			}
		}
	}

	/**
	 * intern makes an empty map for a new namespace, so an unknown pod gives null rather than an
	 * exception.
	 */
	public NodeContainerInfo getNodeContainerByPodName(String podname, String namespace) {
		return namespacePodLookup.intern(namespace).get(podname);
	}

	/**
	 * Does nothing until setNamespacedPodStat has supplied a map. Each PodStat goes to h3 as its
	 * project, tags and fields.
	 */
	public void iteratePodPerfValues(H3<String, MapValue, MapValue> h3) throws Exception {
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

	/**
	 * Does nothing until setNodeStat has supplied a map. Each node's tag map (index 0) and field
	 * map (index 1) go to h3 with the node name.
	 */
	public void iterateNodePerfValues(H3<String, MapValue, MapValue> h3, H4<String, String, MapValue, MapValue> h4)
			throws Exception {
		if (nodeStats == null) {
			return;
		}
		Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<NodeStat>> iter = nodeStats.entries();
		while (iter.hasMoreElements()) {
			StringKeyLinkedMap.StringKeyLinkedEntry<NodeStat> en = iter.nextElement();
			NodeStat nodeStat = en.getValue();
			MapValue[] tagNfield = nodeStat.getTagNField();
			h3.process(nodeStat.name, tagNfield[0], tagNfield[1]);
			if (Configure.getInstance().debug)
				Logger.println("Send ClusterProject/nodeName=" + nodeStat.name);
		}
	}

	public void setNodeStat(StringKeyLinkedMap<NodeStat> nodeStats) {
		this.nodeStats = nodeStats;
	}

	public StringKeyLinkedMap<ListValue> getNodeRelevantNamespaceListMap() {
		return nodeRelevantNamespaceListMap;
	}

	public void setNodeRelevantNamespaceListMap(StringKeyLinkedMap<ListValue> nodeRelevantNamespaceListMap) {
		this.nodeRelevantNamespaceListMap = nodeRelevantNamespaceListMap;
	}
	/**
	 * Tries autoscaling/v2 unless an earlier ApiException has switched to v1. An ApiException from
	 * either version sets isHpaV1only and ends this call without a retry, so the rest of this
	 * round is skipped; later calls use v1.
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
	/**
	 * Maps each v1 HPA to an Hpa: owner fields from the last owner reference, replica counts, last
	 * scale time in epoch milliseconds and the observed generation. With hpa_metric_enabled, the
	 * current CPU utilisation is added as pod metric cpu_avg and the CPU target as resource metric
	 * cpu.
	 */
	private void iterateHpaV1(H3<String, String, Hpa> h3) throws Exception {
		AutoscalingV1Api api = new AutoscalingV1Api(globalClient);
		V1HorizontalPodAutoscalerList r = api.listHorizontalPodAutoscalerForAllNamespaces(null, null, null, null, null,
				null, null, null, null, null);
		for (V1HorizontalPodAutoscaler a : r.getItems()) {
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

	/**
	 * Same mapping from autoscaling/v2. With hpa_metric_enabled, current pod metrics are added by
	 * name with their average value. Current resource metrics add both their average value and
	 * their average utilisation.
	 */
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
							if (m.getPods() != null && m.getPods().getMetric().getName() != null) {
								if (m.getPods().getCurrent().getAverageValue() != null
										&& m.getPods().getCurrent().getAverageValue().getNumber() != null)
									hpa.addPodMetric(m.getPods().getMetric().getName(),
											m.getPods().getCurrent().getAverageValue().getNumber().toString());
							}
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
						// are recorded as text, external targets as float average and value (0 for
						// the one the target does not set), and a resource's utilization target as
						// its resource metric.
						for (V2MetricSpec m : a.getSpec().getMetrics()) {
							if (m.getPods() != null) {
								hpa.addPodMetric(m.getPods().getMetric().getName(),
										m.getPods().getTarget().getAverageValue().toString());
							}
							if (m.getExternal() != null) {
								hpa.addExternalMetric(m.getExternal().getMetric().getName(),
										m.getExternal().getTarget().getAverageValue() == null ? 0 : m.getExternal().getTarget().getAverageValue().getNumber().floatValue(),
										m.getExternal().getTarget().getValue() == null ? 0 : m.getExternal().getTarget().getValue().getNumber().floatValue());
							}
							if (m.getResource() != null && m.getResource().getTarget().getAverageUtilization() != null) {
								hpa.setResourceMetric(m.getResource().getName(),
										m.getResource().getTarget().getAverageUtilization());
							}
						}
					}
				}
			}
			h3.process(hpa.namespace, hpa.name, hpa);
		}
	}
	/**
	 * One HPA lookup per selector, merged under hpa.
	 */
	public void populateHpa(ParamPack p) {
		for (String fieldSelector : getNamespaceSelector(p)) {
			populateAllKeys(p, getAllHpa(fieldSelector, getLabelSelector(p)));
		}
	}

	/**
	 * Lists HPAs through autoscaling/v1 as raw JSON and returns their items under hpa, or an empty
	 * map after a logged ApiException.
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
			ret.put("hpa", items);

			return ret;

		} catch (ApiException e) {
			ExceptionUtil.printStack(e);
		}
		return new MapValue();
	}

	/**
	 * Passes each PodStat whole to h1. Nothing happens until setNamespacedPodStat has supplied a
	 * map.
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

	/**
	 * Adds the namespace list to p under namespace.
	 */
	public void populateNamespace(ParamPack p) throws ApiException {
		populateAllKeys(p, getNamespace());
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
	 * Uses only the first namespace and the first deploymentName in p; for example, namespace
	 * [prod] and deploymentName [web, api] describe web in prod. Unless both keys hold at least
	 * one element, deploymentRolloutHistory is not added.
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
	 * Copies every key of m into p. If both p and m hold a list under a key, m's list is added to
	 * p's list as one nested element rather than merged item by item; otherwise m's value replaces
	 * p's. Example: with two selectors, the first call puts list L1 under deployments, and the
	 * second adds L2 as a single element of L1.
	 */
	private void populateAllKeys(ParamPack p, MapValue m) {
		StringEnumer keys = m.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextString();
			if (p.containsKey(key)) {
				Value v = p.get(key);
				Value vv = m.get(key);
				if (v.getValueType() == Value.LIST && vv.getValueType() == Value.LIST) {
					((ListValue) v).add(vv);
				} else {
					p.put(key, m.get(key));
				}
			} else {
				p.put(key, m.get(key));
			}
		}
	}

	/**
	 * Finds the deployment's match labels, lists the ReplicaSets in its namespace with that label
	 * selector, and sorts them by the deployment.kubernetes.io/revision annotation in ascending
	 * order. It returns the revision and creation time of each ReplicaSet that has the annotation.
	 * Without a selector, the result is empty.
	 */
	private ListValue populateDeploymentRolloutHistory(String namespace, String deploy) {
		AppsV1Api api = new AppsV1Api(globalClient);
		String fieldSelector = null;
		String pretty = null;
		String _continue = null;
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

			Collections.sort(revisions, new Comparator<V1ReplicaSet>() {
				@Override
				public int compare(V1ReplicaSet r1, V1ReplicaSet r2) {
					// Example: annotations 3, 1 and 2 sort as 1, 2, 3. A ReplicaSet without the
					// annotation sorts as revision 0, so it comes first, and it is left out of the
					// output.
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
				item.getMetadata().getAnnotations().forEach((k, v) -> {
					if ("deployment.kubernetes.io/revision".equals(k)) {
						MapValue revision = new MapValue();
						revision.put("revision", v);
						// Creation time as Joda DateTime's ISO text, built from whole seconds.
						DateTime t = new DateTime(
								item.getMetadata().getCreationTimestamp().toEpochSecond() * 1000);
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
	 * Builds the selector from the first deployment named deploy that has match labels; for
	 * example, {app=web, tier=fe} gives app=web,tier=fe in map order. Returns null if no
	 * deployment has match labels or the list fails.
	 */
	private String getLabelSelectorByDeployment(AppsV1Api api, String namespace, String deploy) {
		String pretty = null;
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
				return selectorMatchingLabel.toString();
			}
		} catch (ApiException e) {
			ExceptionUtil.printStack(e);
			return null;
		}
		return null;
	}

	/**
	 * One unpaged StatefulSet list in all namespaces, with each item passed to h1.
	 */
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

	/**
	 * Every Throwable, from the list or from a handler, is swallowed and logged only in debug
	 * mode. One failing item does not stop the rest.
	 */
	public void listReplicationController(H1<V1ReplicationController> h1) throws Exception {
		CoreV1Api api = new CoreV1Api(globalClient);
		try {
			V1ReplicationControllerList r = api.listReplicationControllerForAllNamespaces(null, null, null, null, null,
					null, null, null, null, null);
			for (V1ReplicationController d : r.getItems()) {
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
	 * One pending-pod lookup per selector, merged under pendingPod.
	 */
	public void populatePendingPod(ParamPack p) {
		for (String fieldSelector : getNamespaceSelector(p)) {
			populateAllKeys(p, getPendingPod(fieldSelector, getLabelSelector(p)));
		}
	}

    /**
     * Writes OffsetDateTime as epoch milliseconds, for example 1970-01-01T00:00:01Z as 1000, so
     * toMap later stores numbers instead of date strings.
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
	 * Pages through pods with pod_query_limit and keeps those whose phase is pending, in any case.
	 * Each is serialised with Jackson, with Joda and java.time support and dates as epoch
	 * milliseconds, and the JSON is converted into a MapValue under pendingPod. A pod that fails
	 * to serialise is logged and skipped.
	 */
	private MapValue getPendingPod(String fieldSelector, String labelSelector) {
		CoreV1Api api = new CoreV1Api(globalClient);
		Integer limit = Configure.getInstance().pod_query_limit;
		MapValue ret = new MapValue();
		ListValue pods = ret.newList("pendingPod");

		String _continue = null;
		try {
			// One mapper, with its modules registered once, serves every page.
			ObjectMapper objectMapper = new ObjectMapper();
			JavaTimeModule javaTimeModule = new JavaTimeModule();
            addOffsetDateTimeSerializer(javaTimeModule);

			objectMapper.registerModule(javaTimeModule);
			objectMapper.registerModule(new JodaModule());

			do {
				V1PodList podList = api.listPodForAllNamespaces(null, _continue, fieldSelector, labelSelector, limit, null,
						null, null, null, null);
				for (V1Pod po : podList.getItems()) {
					if ("pending".equals(po.getStatus().getPhase().toLowerCase())) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						try {
							objectMapper.writeValue(baos, po);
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
				_continue = podList.getMetadata().getContinue();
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
	 * Looks up the namespace, then the ReplicaSet name, in rsParentLookup and passes parentKind
	 * and parentName to h2. A missing or empty level at any step returns without calling h2.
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

	/**
	 * Same two-level lookup in jobParentLookup, which is null until setJobParentLookup has run.
	 */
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
	 * Converts the nested ReplicaSetParent maps to MapValues in a local map, then assigns the
	 * field in one step, so readers never see a partial lookup.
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
	 * Same build-then-assign for the job parent lookup.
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
		return api.readNamespacedConfigMap(valvadexConfbase, "valvadex-monitoring", null);
	}

	/**
	 * Replaces the ConfigMap in valvadex-monitoring by deleting it and then creating it with
	 * configs as its data. An ApiException from the delete, such as a 404 when the map does not
	 * exist yet, is only logged; a failed create reaches the caller. Between the two calls, the
	 * map does not exist.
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
			// A grace period of 0 asks for immediate deletion.
			api.deleteNamespacedConfigMap(valvadexConfbase, "valvadex-monitoring", null, null, 0, null, null, null);
		} catch (ApiException e) {
			Logger.println("KubernetesApiHelper2581", 600, "code:" + e.getCode() + " body:" + e.getResponseBody());
		}

		api.createNamespacedConfigMap("valvadex-monitoring", body, null, null, null, null);
	}

	/**
	 * One unpaged job list in all namespaces, with each item passed to h1. An ApiException is
	 * logged.
	 */
	public void listJobs(H1<V1Job> h1) throws Exception {
		BatchV1Api api = new BatchV1Api(globalClient);

		try {

			V1JobList v1jobList = api.listJobForAllNamespaces(null,
			            null, null, null,
			            null, null, null,
			            null, null, null);
			if (v1jobList != null) {
				for (V1Job job : v1jobList.getItems()) {
					h1.process(job);
				}
			}
		} catch (ApiException e) {
			ExceptionUtil.printStack(e);
		}
	}

	/**
	 * One unpaged CronJob list in all namespaces, with each item passed to h1. An ApiException is
	 * logged.
	 */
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
