package valvadex.agent.util;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.ApiextensionsV1Api;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.apis.CustomObjectsApi;
import io.kubernetes.client.openapi.apis.NetworkingV1Api;
import io.kubernetes.client.openapi.models.V1CronJob;
import io.kubernetes.client.openapi.models.V1CustomResourceDefinition;
import io.kubernetes.client.openapi.models.V1CustomResourceDefinitionList;
import io.kubernetes.client.openapi.models.V1DaemonSet;
import io.kubernetes.client.openapi.models.V1Deployment;
import io.kubernetes.client.openapi.models.V1Endpoints;
import io.kubernetes.client.openapi.models.V1Ingress;
import io.kubernetes.client.openapi.models.V1IngressList;
import io.kubernetes.client.openapi.models.V1Job;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1PersistentVolume;
import io.kubernetes.client.openapi.models.V1PersistentVolumeClaim;
import io.kubernetes.client.openapi.models.V1PersistentVolumeList;
import io.kubernetes.client.openapi.models.V1ReplicaSet;
import io.kubernetes.client.openapi.models.V1Service;
import io.kubernetes.client.openapi.models.V1StatefulSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.lang.H1;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class KubernetesAPIHelper extends Thread {

    /**
     * These flags are static, so every instance reads and writes the same state. Setting a flag
     * through one instance is visible to all.
     */
    private static boolean listAllPodFinishedFlag;
    private static boolean listAllPvcFinishedFlag;
    private static boolean listAllCsFinishedFlag;
    private static boolean listAllCrdFinishedFlag;

    public boolean isListAllPodFinished() {
        return listAllPodFinishedFlag;
    }
    public boolean isListAllCsFinished() {
        return listAllCsFinishedFlag;
    }
    public boolean isListAllCrdFinished() {
        return listAllCrdFinishedFlag;
    }

    public void setIsListAllCrdFinished(boolean isListAllCrdFinished) {
        listAllCrdFinishedFlag = isListAllCrdFinished;

    }
    public void setIsListAllCsFinished(boolean isListAllCsFinished) {
        listAllCsFinishedFlag = isListAllCsFinished;

    }
    public void setIsListAllPodFinished(boolean isListAllPodFinished) {
        listAllPodFinishedFlag = isListAllPodFinished;

    }
    public boolean islistAllPvcFinished() {
        return listAllPvcFinishedFlag;
    }
    public void setIsListAllPvcFinished(boolean isListAllPvcFinished) {
        listAllPvcFinishedFlag = isListAllPvcFinished;
    }

    /**
     * All caches are static and keyed by object UID, so they are shared across instances and
     * across repeated populate calls.
     */
    private static final StringKeyLinkedMap<V1Endpoints> allEndpointsByWatch = new StringKeyLinkedMap<V1Endpoints>() {
        @Override
        protected V1Endpoints create(String endpointUid) {
            return new V1Endpoints();
        }
    };

    public StringKeyLinkedMap<V1Endpoints> getAllEndpoints() {
        return allEndpointsByWatch;
    }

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
        protected V1CustomResourceDefinition create(String crdUid) {
            return new V1CustomResourceDefinition();
        }
    };
    public List<String> customResourceDefinitionLookup = new ArrayList<>();

    private ApiClient globalClient;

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

    private static List<Map<String, Object>> allCustomResource = new ArrayList<>();

    public List<Map<String, Object>> getAllCustomResource() {
        return allCustomResource;
    }

    /**
     * This fills the shared custom-resource list from the CRDs currently cached, so the CRD cache
     * should be populated first or the result is empty.
     */
    public void populateCustomResource() throws Exception {
        listCustomResource(new H1<List<Map<String,Object>>>() {
            @Override
            public void process(List<Map<String, Object>> crListObjectMerged){
                // Each call replaces the shared list with the merged list so far. The flag is set
                // on the first call, so readers can see it true before every CRD has been listed.
                allCustomResource = crListObjectMerged;
                // This sets the Cs flag, not the Crd flag. The Crd flag is only changed through
                // its own setter.
                setIsListAllCsFinished(true);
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


    public void populateCustomResourceDefinition() throws Exception {
        // The map is cleared and the lookup list is replaced only when the map already holds
        // entries. On the first run both start empty, and the list is never cleared otherwise.
        if (!allCustomResourceDefinition.isEmpty()) {
            allCustomResourceDefinition.clear();
            // A new list is assigned rather than cleared, so a caller still holding the old list
            // keeps the previous names.
            customResourceDefinitionLookup = new ArrayList<>();
        }
        listCustomResourceDefinition(new H1<V1CustomResourceDefinition>() {
            @Override
            public void process(V1CustomResourceDefinition v1CustomResourceDefinition) throws Exception {
                V1ObjectMeta customResourceDefinitionMeta = v1CustomResourceDefinition.getMetadata();
                if (customResourceDefinitionMeta != null) {
                    // Only entries with metadata are stored. Each name goes into the lookup list
                    // in the same order as the UID map.
                    allCustomResourceDefinition.put(customResourceDefinitionMeta.getUid(), v1CustomResourceDefinition);
                    customResourceDefinitionLookup.add(customResourceDefinitionMeta.getName());
                }
            }
        });
    }

    public void populateDeploymentCache() throws Exception {
        // Each populate method clears its cache and then refills it from a full list. Between the
        // two steps, readers of the shared map can see it empty or partly filled.
        if (!allDeploymentList.isEmpty()) {
            allDeploymentList.clear();
        }
        listDeployments(new H1<V1Deployment>() {
            @Override
            public void process(V1Deployment v1Deployment) {
                // Deployments missing metadata, status, spec or a creation timestamp are left out,
                // so cached entries can be read for those fields without null checks.
                if (v1Deployment.getMetadata() != null && v1Deployment.getStatus() != null
                        && v1Deployment.getSpec() != null
                        && v1Deployment.getMetadata().getCreationTimestamp() != null) {
                    allDeploymentList.put(v1Deployment.getMetadata().getUid(), v1Deployment);

                }
            }
        });
    }

    public void populateJobCache() throws Exception {
        if (!allJobList.isEmpty()) {
            allJobList.clear();
        }
        listJobs(new H1<V1Job>() {
            @Override
            public void process(V1Job v1Job) throws Exception {
                V1ObjectMeta jobMeta = v1Job.getMetadata();
                // Items without metadata have no UID to key on and are skipped.
                if (jobMeta != null) {
                    allJobList.put(jobMeta.getUid(), v1Job);
                }
            }
        });
    }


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

    public void listIngress(H1<V1Ingress> handler) throws Exception {
        NetworkingV1Api api = new NetworkingV1Api(globalClient);
        try {
            // All nulls request an unfiltered, unpaged list across every namespace.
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
     * The method walks the cached CRDs, lists each one's instances and merges every non-empty
     * result, tagged with its CRD identity, into one list.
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
            // Any missing piece of metadata or spec throws here (a null or an empty list). The CRD
            // is logged and skipped without stopping the loop.
            try {
                crdUid = crd.getMetadata().getUid();
                group = crd.getSpec().getGroup();
                // Only the first entry in the versions list is used. A CRD with no versions throws
                // here and is skipped by the catch below.
                version = crd.getSpec().getVersions().get(0).getName();
                plural = crd.getSpec().getNames().getPlural();
                scope = crd.getSpec().getScope();
                crdName = crd.getMetadata().getName();
            } catch (Exception e) {
                Logger.println("KubernetesAPIHelper.listCustomResource: " + e.getMessage());
                continue;
            }
            try {
                // This lists cluster-wide for every CRD, including namespaced ones. The scope is
                // only recorded alongside the result.
                Object crListObject = customObjectsApi.listClusterCustomObject(group, version, plural, null, null, null, null, null, null, null, null, null, null);
                Map<String,Object> crListMap = ((Map<String, Object>) crListObject);

                List<Map<String, Object>> items = (List<Map<String, Object>>) crListMap.get("items");
                // CRDs with no instances are left out of the merged list entirely, so consumers
                // only see CRDs that have at least one object.
                if(items.isEmpty()){
                    continue;
                }
                // The CRD identity is written into the list response itself, so each merged map
                // can be traced back to its CRD without a second lookup.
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
            // The handler runs once per CRD that reaches this point, each time with the same
            // growing list. The last call therefore carries every merged entry. A CRD skipped by a
            // continue above triggers no call, and if every CRD is skipped the handler never runs
            // at all.
            handler.process(crListObjectMerged);
        }
    }

    public void listCustomResourceDefinition(H1<V1CustomResourceDefinition> handler) throws Exception {
        ApiextensionsV1Api api = new ApiextensionsV1Api(globalClient);

        try {
            V1CustomResourceDefinitionList v1CustomResourceDefinitionList = api.listCustomResourceDefinition(null, null,
                    null, null, null, null, null, null, null, null);
            // Handler exceptions are caught by the general catch below and only logged, so a
            // failure on one CRD stops the rest of this listing without reaching the caller.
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

    public void listPersistentVolume(H1<V1PersistentVolume> handler) throws Exception {
        CoreV1Api api = new CoreV1Api(globalClient);
        try {
            // The list is cluster-scoped and unfiltered, since persistent volumes have no
            // namespace.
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

    public void populateEndpointsCacheFromWatch() {

        String fieldSelector = null;

        String labelSelector = null;

        // A null resource version means no starting version is passed, and null selectors mean no
        // filtering is applied.
        String lastKnownResourceVersion = null;

        watchEndpoints(fieldSelector, labelSelector, lastKnownResourceVersion,
                new H1<V1Endpoints>() {
                    // This handler receives added endpoints.
                    @Override
                    public void process(V1Endpoints endpoint) {
                        allEndpointsByWatch.put(endpoint.getMetadata().getUid(), endpoint);
                    }
                },
                new H1<V1Endpoints>() {
                    // This handler receives modified endpoints and, like the add handler, simply
                    // overwrites by UID. A modify for an unseen UID therefore inserts a new entry.
                    @Override
                    public void process(V1Endpoints endpoint) {
                        allEndpointsByWatch.put(endpoint.getMetadata().getUid(), endpoint);
                    }
                },
                new H1<V1Endpoints>() {
                    @Override
                    public void process(V1Endpoints endpoint) {
                        // A deletion without a UID cannot be matched to a cached entry, so it is
                        // ignored.
                        if (endpoint.getMetadata() == null || StringUtil.isEmpty(endpoint.getMetadata().getUid())) {
                            return;
                        }
                        allEndpointsByWatch.remove(endpoint.getMetadata().getUid());
                    }

                });
    }
}
