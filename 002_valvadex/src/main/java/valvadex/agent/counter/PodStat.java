/*
 * Holds pod and container counters and resource totals for one workload group, plus the tags that
 * identify it. The static getPodGroup overloads build a 'project-kind-name' key from a workload or
 * pod. The setGroup overloads fill namespace, kind and name on an instance from the same objects.
 * The project comes from ProjectHelper, which returns the object's namespace. add sums another
 * instance into this one, and getFields and getTags export counters and identity as MapValues.
 */
package valvadex.agent.counter;

import io.kubernetes.client.openapi.models.V1DaemonSet;
import io.kubernetes.client.openapi.models.V1OwnerReference;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1ReplicaSet;
import io.kubernetes.client.openapi.models.V1ReplicationController;
import io.kubernetes.client.openapi.models.V1StatefulSet;

import java.util.HashMap;
import java.util.Map;

import valvadex.lang.value.LongValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.TextValue;
import valvadex.lang.value.Value;
import valvadex.util.StringUtil;

public class PodStat {
    /**
     * Merged into getTags after namespace, kind and name. A key such as 'namespace' stored here
     * therefore replaces the identity tag of the same name.
     */
    private final Map<String, Value> additionalTags = new HashMap<String, Value>();
    public String namespace;
    public String kind;
    public String name;
    public long desired_pod;
    public long available_pod;
    public long running_pod;
    public long pending_pod;
    public long failed_pod;
    public long succeeded_pod;
    public long unknown_pod;
    public long running_container = 0;
    public long stopped_container = 0;
    public long waiting_container = 0;
    public long terminated_container = 0;
    public long request_memory;
    public long request_cpu;
    public long limit_memory;
    public long limit_cpu;
    public long unavailable_pod = 0;
    public long nodes = 0;
    /**
     * Namespace parsed by ProjectHelper; only the setGroup overloads set it.
     */
    private String project;

    /**
     * All counters start at zero, the same as the Java default for long fields and the inline
     * initialisers above.
     */
    public PodStat() {
        desired_pod = 0;
        available_pod = 0;
        pending_pod = 0;
        running_pod = 0;
        succeeded_pod = 0;
        failed_pod = 0;
        unknown_pod = 0;
        waiting_container = 0;
        request_memory = 0;
        request_cpu = 0;
        limit_memory = 0;
        limit_cpu = 0;
        unavailable_pod = 0;
        nodes = 0;
    }

    /**
     * Example: namespace 'prod' and name 'web-5d8' give 'prod-ReplicaSet-web-5d8'. Null metadata
     * gives the empty string.
     */
    public static String getPodGroup(V1ReplicaSet replicaSet) {
        String key = "";
        if (replicaSet.getMetadata() != null) {
            String project = ProjectHelper.getInstance().parseProject(replicaSet);
            String kind = "ReplicaSet";
            String name = replicaSet.getMetadata().getName();
            key = generateKey(project, kind, name);
        }
        return key;
    }

    /**
     * Every getPodGroup overload builds its key here, so keys from different object types share
     * one format.
     */
    public static String generateKey(String project, String kind, String name) {
        return StringUtil.join("-",
                new String[]{project, kind, name});
    }

    /**
     * Same shape as the ReplicaSet key but with kind 'DaemonSet'. Returns an empty string without
     * metadata.
     */
    public static String getPodGroup(V1DaemonSet daemonSet) {
        String key = "";
        if (daemonSet.getMetadata() != null) {

            String project = ProjectHelper.getInstance().parseProject(daemonSet);
            String kind = "DaemonSet";
            String name = daemonSet.getMetadata().getName();
            key = generateKey(project, kind, name);
        }
        return key;
    }

    /**
     * A pod with owners is keyed by its first owner's kind and name, so pods of one controller
     * share a key. Example: a pod in 'prod' owned by ReplicaSet 'web-5d8' gives
     * 'prod-ReplicaSet-web-5d8', matching getPodGroup(V1ReplicaSet). A null pod or null metadata
     * gives the empty string.
     */
    public static String getPodGroup(V1Pod pod) {
        String key = "";
        if (pod != null && pod.getMetadata() != null) {
            if (pod.getMetadata().getOwnerReferences() != null) {
                // the first owner reference, if any, names the group
                for (V1OwnerReference ownerReference : pod.getMetadata().getOwnerReferences()) {
                    String project = ProjectHelper.getInstance().parseProject(pod);
                    String kind = ownerReference.getKind();
                    String name = ownerReference.getName();
                    key = generateKey(project, kind, name);
                    return key;
                }
            }
            // Reached when owner references are null or empty; the pod is then keyed by its own
            // kind and name.
            String project = ProjectHelper.getInstance().parseProject(pod);
            String kind = pod.getKind();
            String name = pod.getMetadata().getName();
            key = generateKey(project, kind, name);
        }

        return key;
    }

    /**
     * Uses kind 'StatefulSet'; empty string without metadata.
     */
    public static String getPodGroup(V1StatefulSet statefulSet) {
        String key = "";

        if (statefulSet.getMetadata() != null) {

            String project = ProjectHelper.getInstance().parseProject(statefulSet);
            String kind = "StatefulSet";
            String name = statefulSet.getMetadata().getName();
            key = generateKey(project, kind, name);

        }
        return key;
    }

    /**
     * Uses kind 'ReplicationController'; empty string without metadata.
     */
    public static String getPodGroup(V1ReplicationController controller) {

        String key = "";
        if (controller.getMetadata() != null) {

            String project = ProjectHelper.getInstance().parseProject(controller);
            String kind = "ReplicationController";
            String name = controller.getMetadata().getName();
            key = generateKey(project, kind, name);

        }
        return key;
    }

    /**
     * namespace and project both get the parsed namespace. When metadata exists, the
     * ReplicaSetName tag keeps the ReplicaSet's own name. name becomes the first owner's name only
     * when owners exist and replicas are above zero, so a scaled-up owned ReplicaSet reports under
     * its owner. Otherwise name is the ReplicaSet's own name.
     */
    public void setGroup(V1ReplicaSet replicaSet) {

        this.project = ProjectHelper.getInstance().parseProject(replicaSet);
        this.namespace = this.project;
        this.kind = getKind(replicaSet);
        if (replicaSet.getMetadata() != null) {

            additionalTags.put("ReplicaSetName", new TextValue(replicaSet.getMetadata().getName()));
        }
        if (replicaSet.getMetadata() != null
                && replicaSet.getMetadata().getOwnerReferences() != null
                && replicaSet.getStatus() != null
                && replicaSet.getStatus().getReplicas() != null

                && replicaSet.getStatus().getReplicas() > 0
        ) {
            for (V1OwnerReference ownerReference : replicaSet.getMetadata().getOwnerReferences()) {
                this.name = ownerReference.getName();

                // Only the first owner reference is used, whatever its controller flag.
                return;
            }
        }
        this.name = replicaSet.getMetadata().getName();


    }

    /**
     * Returns the kind of the first owner marked as controller when the ReplicaSet has more than
     * zero replicas; otherwise 'ReplicaSet'. Boolean.TRUE.equals treats a null controller flag as
     * false. With zero replicas the kind stays 'ReplicaSet', consistent with setGroup keeping the
     * ReplicaSet's own name.
     */
    private static String getKind(V1ReplicaSet replicaSet) {
        if (replicaSet.getMetadata() != null && replicaSet.getMetadata().getOwnerReferences() != null) {
            for (V1OwnerReference ownerReference : replicaSet.getMetadata().getOwnerReferences()) {
                if (
                        Boolean.TRUE.equals(ownerReference.getController())
                                && (replicaSet.getStatus() != null
                                && replicaSet.getStatus().getReplicas() != null

                                && replicaSet.getStatus().getReplicas() > 0)
                ) {
                    return ownerReference.getKind();
                }
            }
        }
        return "ReplicaSet";
    }

    /**
     * Unlike getPodGroup(V1Pod), this ignores owner references. kind is always 'Pod' and name is
     * the pod's own name, or empty without metadata.
     */
    public void setGroup(V1Pod pod) {
        this.project = ProjectHelper.getInstance().parseProject(pod);
        this.namespace = this.project;
        this.kind = "Pod";
        if (pod.getMetadata() != null) {
            this.name = pod.getMetadata().getName();
        } else {
            this.name = "";
        }
    }

    /**
     * name is the DaemonSet's own name even when getKind reports an owner's kind.
     */
    public void setGroup(V1DaemonSet daemonSet) {
        this.project = ProjectHelper.getInstance().parseProject(daemonSet);
        this.namespace = this.project;
        this.kind = getKind(daemonSet);
        if (daemonSet.getMetadata() != null) {
            this.name = daemonSet.getMetadata().getName();
        } else {
            this.name = "";
        }
    }

    /**
     * Takes the first owner's kind with no controller or replica check, unlike the ReplicaSet
     * variant; 'DaemonSet' when there are no owners.
     */
    private static String getKind(V1DaemonSet daemonSet) {
        if (daemonSet.getMetadata() != null && daemonSet.getMetadata().getOwnerReferences() != null) {
            for (V1OwnerReference ownerReference : daemonSet.getMetadata().getOwnerReferences()) {
                return ownerReference.getKind();
            }
        }
        return "DaemonSet";
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    /**
     * Exports fifteen counters as LongValues under their field names. unavailable_pod and nodes
     * are not among them.
     */
    public MapValue getFields() {
        MapValue v = new MapValue();
        v.put("desired_pod", new LongValue(desired_pod));
        v.put("available_pod", new LongValue(available_pod));
        v.put("running_pod", new LongValue(running_pod));
        v.put("pending_pod", new LongValue(pending_pod));
        v.put("failed_pod", new LongValue(failed_pod));
        v.put("succeeded_pod", new LongValue(succeeded_pod));
        v.put("unknown_pod", new LongValue(unknown_pod));
        v.put("running_container", new LongValue(running_container));
        v.put("stopped_container", new LongValue(stopped_container));
        v.put("waiting_container", new LongValue(waiting_container));
        v.put("terminated_container", new LongValue(terminated_container));
        v.put("request_memory", new LongValue(request_memory));
        v.put("request_cpu", new LongValue(request_cpu));
        v.put("limit_memory", new LongValue(limit_memory));
        v.put("limit_cpu", new LongValue(limit_cpu));

        return v;
    }

    /**
     * Sums the same fifteen counters that getFields exports into this instance. Tags and identity
     * fields are not touched.
     */
    public void add(PodStat other) {

        desired_pod += other.desired_pod;
        available_pod += other.available_pod;
        running_pod += other.running_pod;
        pending_pod += other.pending_pod;
        failed_pod += other.failed_pod;
        succeeded_pod += other.succeeded_pod;
        unknown_pod += other.unknown_pod;
        running_container += other.running_container;
        stopped_container += other.stopped_container;
        waiting_container += other.waiting_container;
        terminated_container += other.terminated_container;
        request_memory += other.request_memory;
        request_cpu += other.request_cpu;
        limit_memory += other.limit_memory;
        limit_cpu += other.limit_cpu;

    }

    public String getProject() {
        return project;
    }

    /**
     * Same pattern as the DaemonSet variant: kind may come from an owner while name stays the
     * StatefulSet's own.
     */
    public void setGroup(V1StatefulSet statefulSet) {
        this.project = ProjectHelper.getInstance().parseProject(statefulSet);
        this.namespace = this.project;
        this.kind = getKind(statefulSet);
        if (statefulSet.getMetadata() != null) {
            this.name = statefulSet.getMetadata().getName();
        } else {
            this.name = "";
        }
    }

    /**
     * First owner's kind, or 'StatefulSet' when there are no owners.
     */
    private String getKind(V1StatefulSet statefulSet) {
        if (statefulSet.getMetadata() != null && statefulSet.getMetadata().getOwnerReferences() != null) {
            for (V1OwnerReference ownerReference : statefulSet.getMetadata().getOwnerReferences()) {
                return ownerReference.getKind();
            }
        }
        return "StatefulSet";
    }

    /**
     * Same pattern for ReplicationControllers: kind from the first owner when present, name from
     * its own metadata.
     */
    public void setGroup(V1ReplicationController controller) {
        this.project = ProjectHelper.getInstance().parseProject(controller);
        this.namespace = this.project;
        this.kind = getKind(controller);
        if (controller.getMetadata() != null) {
            this.name = controller.getMetadata().getName();
        } else {
            this.name = "";
        }
    }

    /**
     * First owner's kind, or 'ReplicationController' when there are no owners.
     */
    private String getKind(V1ReplicationController controller) {
        if (controller.getMetadata() != null && controller.getMetadata().getOwnerReferences() != null) {
            for (V1OwnerReference ownerReference : controller.getMetadata().getOwnerReferences()) {
                return ownerReference.getKind();
            }
        }
        return "ReplicationController";
    }


    /**
     * Builds a new map on each call, so callers can change it without affecting this instance.
     */
    public MapValue getTags() {
        MapValue tags = new MapValue();
        tags.put("namespace", this.namespace);
        tags.put("kind", this.kind);
        tags.put("name", this.name);
        tags.putAll(this.additionalTags);
        return tags;
    }

    /**
     * A repeated key replaces the earlier value.
     */
    public void setAdditionalTag(String key, Value v) {
        additionalTags.put(key, v);
    }
}
