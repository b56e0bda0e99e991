/*
 * Holds Kubernetes object kind names as string constants, spelled as they appear in the API's kind
 * field (for example Pod, Deployment, CronJob), so code that compares or sets kinds uses one
 * spelling. As static final String literals they are compile-time constants that get copied into
 * the classes that use them, so changing a value needs those classes to be recompiled.
 */
package valvadex.agent.k8s;

public class KubeObjectKind {

    public static final String POD = "Pod";
    public static final String SERVICE = "Service";

    /**
     * Kinds that manage pods: workload controllers and batch jobs.
     */
    public static final String DEPLOYMENT = "Deployment";
    public static final String STATEFUL_SET = "StatefulSet";
    public static final String DAEMON_SET = "DaemonSet";
    public static final String REPLICA_SET = "ReplicaSet";
    public static final String REPLICATION_CONTROLLER = "ReplicationController";
    public static final String JOB = "Job";
    public static final String CRON_JOB = "CronJob";

    /**
     * Kinds that hold configuration data for pods.
     */
    public static final String CONFIG_MAP = "ConfigMap";
    public static final String SECRET = "Secret";

    /**
     * Storage, namespace, networking, event, node and access-control kinds.
     */
    public static final String PERSISTENT_VOLUME = "PersistentVolume";
    public static final String PERSISTENT_VOLUME_CLAIM = "PersistentVolumeClaim";
    public static final String NAMESPACE = "Namespace";
    public static final String INGRESS = "Ingress";
    public static final String EVENT = "Event";
    public static final String NODE = "Node";
    public static final String ROLE = "Role";
    public static final String STORAGE_CLASS = "StorageClass";
    public static final String CLUSTER_ROLE_BINDING = "ClusterRoleBinding";
    public static final String CLUSTER_ROLE = "ClusterRole";

    public static final String CUSTOM_RESOURCE_DEFINITION = "CustomResourceDefinition";
    /**
     * Not a kind the API reports itself; real custom objects carry the kind their definition
     * declares.
     */
    public static final String CUSTOM_RESOURCE = "CustomResource";
    public static final String SERVICE_ACCOUNT = "ServiceAccount";

    // 상수 전용 클래스, 인스턴스 생성 방지
    private KubeObjectKind() {
    }
}
