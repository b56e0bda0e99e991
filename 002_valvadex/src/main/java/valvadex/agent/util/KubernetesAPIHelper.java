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
import valvadex.agent.data.ContainerStat;
import valvadex.agent.mapping.PodVolumeMapper;
import valvadex.lang.H1;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.IntValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.util.DateUtil;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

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
	private static final String NAME2 = "name";
	private static final String KIND = "kind";
	
	/**
	 * Integer.MAX_VALUE - 1 milliseconds, roughly 24.8 days, which in practice means a read never
	 * times out.
	 */
	private static final int KUBERNETES_API_TIMEOUT = 2147483646;
	
	private static final String EVENT_TYPE_NORMAL = "Normal";
	
	private static boolean listAllPodFinishedFlag=false;
	private static boolean listAllPvcFinishedFlag=false;
	private static boolean listAllCsFinishedFlag=false;
	private static boolean listAllCrdFinishedFlag=false;
	
	/**
	 * The create overrides supply an empty object for an absent uid key, so lookups never produce
	 * null.
	 */
	private static final StringKeyLinkedMap<V1Pod> allPodReferencePVC = new StringKeyLinkedMap<V1Pod>() {

		@Override
		protected V1Pod create(String podUid) {
			return new V1Pod();
		}
	};
	
	private static final StringKeyLinkedMap<V1Pod> allPodByWatch = new StringKeyLinkedMap<V1Pod>() {

		@Override
		protected V1Pod create(String podUid) {
			return new V1Pod();
		}

	};
	private static final StringKeyLinkedMap<V1Endpoints> allEndpointsByWatch = new StringKeyLinkedMap<V1Endpoints>() {

		@Override
		protected V1Endpoints create(String endpointUid) {
			return new V1Endpoints();
		}

	};	

	private static final StringKeyLinkedMap<V1Service> allServiceByWatch = new StringKeyLinkedMap<V1Service>() {

		@Override
		protected V1Service create(String serviceKey) {
			return new V1Service();
		}
	};
	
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
		protected V1CustomResourceDefinition create(String customResourceDefinationUid) {
			return new V1CustomResourceDefinition();
		}
	};
	
	public List<String> customResourceDefinitionLookup = new ArrayList<>();
	
	private static List<Map<String,Object>> allCustomResource = new ArrayList<Map<String,Object>>();
	
	//event watch
	private static String eventResourceVersion = null;
	private static	StringKeyLinkedMap<V1Pod> podCache = new StringKeyLinkedMap<V1Pod>();
	private static KubernetesAPIHelper instance;
	
	
	public StringKeyLinkedMap<ContainerStat> containerStat=new StringKeyLinkedMap<ContainerStat>() {

		@Override
		protected ContainerStat create(String key) {
			return new ContainerStat();
		}
	};
	private ApiClient globalClient;
	
	private MapValue podReplicasetLookup;
	
	private MapValue podReplicationcontrollerLookup;
	private MapValue podJobLookup;
	private MapValue podCronJobLookup;
	private MapValue rsParentLookup;
	private MapValue jobParentLookup;
	private MapValue coNsLookup;
	/**
	 * A missing key yields a zero decimal, so reads of a metric that was never set start from 0.
	 */
	private StringKeyLinkedMap<Value> perfCache = new StringKeyLinkedMap<Value>(){

		@Override
		protected Value create(String key) {
			return new DecimalValue(0l);
		}
		
	};
	
	
	private StringKeyLinkedMap<StringKeyLinkedMap<NodeContainerInfo>> namespacePodLookup = new StringKeyLinkedMap<StringKeyLinkedMap<NodeContainerInfo>>() {

		@Override
		protected StringKeyLinkedMap<NodeContainerInfo> create(String namespace) {
			return new StringKeyLinkedMap<NodeContainerInfo>();
		
		}
	};

	private StringKeyLinkedMap<PodStat> podStat;
	private StringKeyLinkedMap<NodeStat> nodeStats;
	private StringKeyLinkedMap<ListValue> nodeRelevantNamespaceListMap;
	private StringKeyLinkedMap<Map<String, IntValue>> perfMapCache = new StringKeyLinkedMap<Map<String, IntValue>>();
	
	
	private String resourceVersion;
	private String resourceVersionMatch;
	private Integer timeoutSeconds;
	private Boolean watch;
	
	private StringKeyLinkedMap<Boolean> apiVersions = new StringKeyLinkedMap<Boolean>();
	private boolean isHpaV1only;
	private KubernetesAPIHelper() {
		
		this.podReplicasetLookup = new MapValue();
		
		this.rsParentLookup = new MapValue();
		
		this.coNsLookup = new MapValue();
		
		try {
			// A near-maximum read timeout is used because a watch connection stays open for long
			// stretches with no data; a short timeout would end the watch early.
			globalClient = initClient(KUBERNETES_API_TIMEOUT); //set the timeout to something large
		} catch (IOException e) {
			// On failure globalClient stays null and the API calls below will fail; the error is
			// only logged.
			Logger.println("KubernetesAPIHelper", e);
		}		
		
		try {
			populateApiVersions(globalClient, apiVersions);
		} catch (ApiException e) {
			Logger.println("KubernetesAPIHelper", e);
		}
		
		// Caps the container-stat map at the configured max_container entries.
		containerStat.setMax(Configure.getInstance().max_container);
	}
	
	private void populateApiVersions(ApiClient client, StringKeyLinkedMap<Boolean> versions)
			throws ApiException {
		ApisApi api = new ApisApi(client);

		V1APIGroupList resp = api.getAPIVersions();
		if (resp != null) {
			for (V1APIGroup item : resp.getGroups()) {
				if (item.getPreferredVersion() != null) {
					// Only each group's preferred group/version is recorded, so a group/version
					// that is served but not preferred is absent from apiVersions.
					versions.put(item.getPreferredVersion().getGroupVersion(), true);
				}

			}
		}

	}
	
	private ApiClient initClient(int timeout) throws IOException {
		// In-cluster configuration only: this works only when the agent runs inside a pod with a
		// mounted service-account token.
		ApiClient client = Config.fromCluster();
		client.setReadTimeout(timeout);
		// Also becomes the process-wide default client, which is why getVersionInfo can build
		// VersionApi with no client passed in.
		Configuration.setDefaultApiClient(client);
		return client;
	}
	
	/**
	 * A pod counts as stuck only once it is older than collect_pending_pod_threshold_time_sec;
	 * after that, Pending phase or any waiting container makes it stuck. With a 300 s threshold, a
	 * pod created 200 s ago returns false whatever its state.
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
				// A waiting container, such as one in CrashLoopBackOff, marks the pod stuck even
				// when its phase is Running.
				if (containerStatus.getState() != null && containerStatus.getState().getWaiting() != null) {
					containerStatus.getState().getWaiting().getReason();
					return true; // Container is in a waiting state (stuck)
				}
			}
		}

		return false; // Pod is not stuck
	}
	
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
	 * Lazily creates the single helper and starts it as a daemon thread, so the pod watch never
	 * keeps the JVM alive; synchronized so only one watcher thread is ever started.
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
	 * Pages through pods pod_query_limit at a time, following the server's continue token until it
	 * is null or empty, and hands each page to h1.
	 */
	private void getPodEx(String fieldselector, String labelselector, H1<V1PodList> h1) throws Exception {
		CoreV1Api api = new CoreV1Api(this.globalClient);
		Integer limit = Configure.getInstance().pod_query_limit; // pagination default
		String _continue = null;
		try {
			while(true) {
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
			// An API error stops pagination, so h1 may have seen only the earlier pages.
			ExceptionUtil.printStack(e);
		}
	}
	

/**
 * Retrieves version information for the Kubernetes API server.
 *
 * @return VersionInfo containing the version details, or null if an error occurs.
 */
public VersionInfo getVersionInfo() {
    // Uses the default ApiClient registered in initClient.
    VersionApi versionApi = new VersionApi();
    try {
        // Use getCode() to get version details
        return versionApi.getCode();
    } catch (ApiException e) {
        ExceptionUtil.printStack(e); // Print detailed error info
        return null;
    }
}


	  
	@Override
	public void run() {
		Configure conf = Configure.getInstance();
		conf.waitForInit();
		int interval = conf.kubeapi_interval;

				while (true) {
			
					ThreadUtil.sleep(interval);
					
					try {
						Logger.green("populatePodCacheFromWatchStart");
						
						// Cleared before the re-list so callers waiting on a finished listing do
						// not read a partly rebuilt cache.
						getInstance().setIsListAllPodFinished(false);
						populatePodCacheFromWatch();
					} catch (Exception e) {
						Logger.println("KubernetesAPIHelper", e);
					}
				}

	}
	
	private void populatePodCacheFromWatch() throws Exception {
		// A null starting version forces an initial full list; added pods also get their volumes
		// mapped, modified pods only replace the cached object, and deleted pods drop both.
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
								
						// Delete events without a uid cannot be matched to a cache entry, so they
						// are ignored.
						if(pod.getMetadata() == null || StringUtil.isEmpty(pod.getMetadata().getUid())) {
							return;
						}
						
						String podUid=pod.getMetadata().getUid();
						
						
						allPodByWatch.remove(podUid);
						PodVolumeMapper.removeMappingForDeletedPod(podUid);
						
					}
				});
		
		
	
	}
	
	

	private void watchPod(String fieldselector, String labelselector, String lastKnownResourceVersion, H1<V1Pod> onAdded, H1<V1Pod> onModified,
			H1<V1Pod> onDeleted) {
		if(Configure.getInstance().debug) {
			Logger.green("WCP","watchPod-start");
		}
		try {
			CoreV1Api api = new CoreV1Api(this.globalClient);
			// Each pass either lists all pods (when the version is null) or only resumes the
			// watch; a normally closed watch stream loops back and rewatches from the last listed
			// version.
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
					// listPodForAllNamespaces is not null-checked here, so a null list would throw
					// and end the watch loop through the outer catch; only the metadata is
					// guarded.
					V1ListMeta v1ListMeta = podList.getMetadata();
					if (v1ListMeta != null) {
						// A missing list metadata leaves the version null, so the watch below
						// starts without a resource version and the full list is fetched again on
						// the next pass.
						lastKnownResourceVersion = v1ListMeta.getResourceVersion();
					}

					for (V1Pod item : podList.getItems()) {
						onAdded.process(item);
					}
					
					// Set only after every listed pod has gone through onAdded, so readers of this
					// flag see a fully populated cache; run() clears it before each new watch
					// cycle.
					KubernetesAPIHelper.listAllPodFinishedFlag=true;
				}
				if(Configure.getInstance().debug) {
					Logger.green("WCP","watchPod-createWatch");
				}
				// The watch resumes from the list's resource version, so events that happened
				// after the list are replayed and none between list and watch are lost.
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
							// Clearing the version makes the next loop pass re-list all pods and
							// rebuild state from scratch instead of resuming from a stale version.
							lastKnownResourceVersion = null;
							break;
						}
						default: {
							if(Configure.getInstance().debug) {
								Logger.red("POD-Unknown event type="+event.type);
								Logger.red("POD-Unknown event details="+event.object);
							}
							// An unrecognised event type is handled like ERROR: the cache is
							// rebuilt by a full re-list on the next pass.
							lastKnownResourceVersion = null;
							break;
						}
						}
					}


				} catch (ApiException ex) {
					if(Configure.getInstance().debug) {
						Logger.green("WCPAPI","API Exception: message="+ex.getMessage()+"code="+ex.getCode());
					}
					// An API failure, such as an expired resource version, triggers a full re-list
					// rather than a retried watch from the same version.
					lastKnownResourceVersion=null;
				} catch (IOException ex) {
					if(Configure.getInstance().debug) {
						Logger.green("WCPIO","IOException: message="+ex.getMessage());
					}
					// An IOException, including a read timeout or a closed stream, ends watchPod;
					// run() then sleeps one interval and starts a new cycle with a fresh full
					// list.
					return;
				}


			}
		} catch (Exception ex) {
			if(Configure.getInstance().debug) {
				Logger.green("WCPEX","Exception: message="+ex.getMessage());
			}
		}

	}

	
}
