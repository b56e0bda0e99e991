package valvadex.agent.util;
import com.google.gson.reflect.TypeToken;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.ApiResponse;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1Endpoints;
import io.kubernetes.client.openapi.models.V1EndpointsList;
import io.kubernetes.client.openapi.models.V1ListMeta;
import io.kubernetes.client.openapi.models.V1PersistentVolume;
import io.kubernetes.client.openapi.models.V1PersistentVolumeClaim;
import io.kubernetes.client.openapi.models.V1PersistentVolumeClaimList;
import io.kubernetes.client.openapi.models.V1PersistentVolumeList;
import io.kubernetes.client.openapi.models.V1Service;
import io.kubernetes.client.openapi.models.V1ServiceList;
import io.kubernetes.client.util.Watch;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import okhttp3.Call;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.lang.H1;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.MapValue;
import valvadex.org.json.JSONException;
import valvadex.org.json.JSONObject;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class KubernetesAPIHelper extends Thread {


    /**
     * This is a cache of services keyed by "<namespace>-<name>". It is filled and pruned by the
     * service watch callbacks.
     */
    private static final StringKeyLinkedMap<V1Service> allServiceByWatch = new StringKeyLinkedMap<V1Service>(){
        @Override
        protected V1Service create(String serviceKey) {
            return new V1Service();
        }
    };

    /**
     * This is a cache of persistent volumes keyed by metadata UID, kept current by the volume
     * watch.
     */
    private static final StringKeyLinkedMap<V1PersistentVolume> allPersistentVolumeList = new StringKeyLinkedMap<V1PersistentVolume>()
    {
        @Override
        protected V1PersistentVolume create(String persistentVolumeUid) {
            return new V1PersistentVolume();
        }
    };

    /**
     * This is a cache of persistent volume claims keyed by metadata UID, kept current by the claim
     * watch.
     */
    private static final StringKeyLinkedMap<V1PersistentVolumeClaim> allPersistentVolumeClaimList= new StringKeyLinkedMap<V1PersistentVolumeClaim>(){
        @Override
        protected V1PersistentVolumeClaim create(String persistentVolumeClaimUid) {
            return new V1PersistentVolumeClaim();
        }
    };



    private ApiClient globalClient;

    private Boolean watch;

    //EndPoint

    public void watchEndpoints(
            String fieldSelector, String labelSelector, String lastKnownResourceVersion,
            H1<V1Endpoints> onAdded, H1<V1Endpoints> onModified, H1<V1Endpoints> onDeleted) {
        try {
            CoreV1Api api = new CoreV1Api(globalClient);

            while (true) {
                // A null resource version means "no usable snapshot". This is true on the first
                // pass and after an ERROR event, an unknown event type or an ApiException. Each
                // such case triggers a fresh full list before watching.
                if (lastKnownResourceVersion == null) {
                    V1EndpointsList v1EndpointsList = api.listEndpointsForAllNamespaces(
                            null, null, fieldSelector, labelSelector,
                            null, null, null, null, null, false);

                    V1ListMeta v1ListMeta = v1EndpointsList.getMetadata();
                    if (v1ListMeta != null) lastKnownResourceVersion = v1ListMeta.getResourceVersion();

                    // Every listed endpoint is reported as added. The callback is expected to
                    // overwrite existing entries when the same object is seen again after a
                    // re-list.
                    for (V1Endpoints endpoints : v1EndpointsList.getItems()) {
                        onAdded.process(endpoints);
                    }
                }

                // The watch resumes from the resource version returned by the last full list.
                // Events that arrive between the list and the watch are therefore replayed rather
                // than lost.
                try (Watch<V1Endpoints> watch = Watch.createWatch(
                        globalClient,
                        api.listEndpointsForAllNamespacesCall(null, null, null, fieldSelector, null, null, lastKnownResourceVersion, null, null, true, null),
                        new TypeToken<Watch.Response<V1Endpoints>>() {}.getType())) {
                    // Each event type goes to its own callback. Iteration ends when the server
                    // closes the stream, and the while loop then opens a new watch from the same
                    // resource version.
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
                                // Clearing the resource version makes the next loop pass re-list
                                // everything before watching again. The loop re-reads the server's
                                // current state rather than resuming from a version it may have
                                // rejected.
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
                    Logger.println("watchEndpoints", 600, "API Exception: message=" + ex.getMessage() + "code=" + ex.getCode());
                    lastKnownResourceVersion = null;
                } catch (IOException ex) {
                    Logger.println("watchEndpoints", 600, "IOException: message=" + ex.getMessage());
                    // An IOException ends the loop and the method returns, so the watch is not
                    // restarted. An ApiException is handled differently: it only forces a re-list
                    // and the loop keeps going.
                    break;
                }
            }

        } catch (Exception e) {
            // Any other exception ends the watch for good; it is logged with its stack trace.
            Logger.println("watchEndpoints", 600, "Exception: message=" + e.getMessage() + "/stack=" + Arrays.toString(e.getStackTrace()));
        }

    }
    public void populateServiceCacheFromWatch() {
        String fieldSelector = null;
        String labelSelector = null;
        String lastKnownResourceVersion = null;

        watchService(fieldSelector,
                labelSelector,
                lastKnownResourceVersion,
                new H1<V1Service>() {
                    public void process(V1Service service) {
                        // The key is "<namespace>-<name>", for example "default-web". It is the
                        // same for add, modify and delete, so a delete removes the entry that the
                        // add created.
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

    public void watchService(
            String fieldSelector, String labelSelector, String lastKnownResourceVersion,
            H1<V1Service> onAdded, H1<V1Service> onModified, H1<V1Service> onDeleted) {
        try {
            CoreV1Api api = new CoreV1Api(globalClient);


            while (true) {
                if (lastKnownResourceVersion == null) {
                    // A full list across all namespaces seeds the cache and supplies the resource
                    // version used to start the watch.
                    V1ServiceList serviceList = api.listServiceForAllNamespaces(null, null, fieldSelector, labelSelector, null, null, null, null, null, false);

                    V1ListMeta v1ListMeta = serviceList.getMetadata();
                    if (v1ListMeta != null) lastKnownResourceVersion = v1ListMeta.getResourceVersion();

                    for (V1Service service : serviceList.getItems()) {

                        // The same null guard as in the watch loop applies to the initial list, so
                        // the callbacks never see incomplete metadata.
                        if (service.getMetadata() == null || service.getMetadata().getNamespace() == null || service.getMetadata().getName() == null) {
                            continue;
                        }

                        onAdded.process(service);
                    }

                }

                try (Watch<V1Service> watch = Watch.createWatch(
                        globalClient,
                        api.listServiceForAllNamespacesCall(null, null, null, fieldSelector, null, null, lastKnownResourceVersion, null, null, true, null),
                        new TypeToken<Watch.Response<V1Service>>() {
                        }.getType())) {
                    for (Watch.Response<V1Service> event : watch) {
                        V1Service service = event.object;
                        // Services without a namespace or name are skipped. The callbacks build
                        // their key from exactly those two fields and would fail on a null.
                        if (service.getMetadata() == null || service.getMetadata().getNamespace() == null || service.getMetadata().getName() == null) {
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
            // Unexpected exceptions end the service watch; only the message is logged here.
            Logger.println("WatchService", 600, "Exception: message=" + e.getMessage());
        }
    }

    public void populatePersistentVolumeClaimCacheFromWatch() {
        String fieldSelector = null;
        String labelSelector = null;
        String lastKnownResourceVersion = null;

        watchPersistentVolumeClaim(fieldSelector,
                labelSelector,
                lastKnownResourceVersion,
                new H1<V1PersistentVolumeClaim>() {
                    public void process(V1PersistentVolumeClaim pvc) {
                        // The claim is keyed by UID, not by namespace and name. The null guard in
                        // the watcher checks namespace and name, but not the UID.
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

                    for (V1PersistentVolumeClaim persistentVolumeClaim : persistentVolumeClaimList.getItems()) {

                        // Claims are namespaced, so both namespace and name are required before a
                        // claim reaches a callback.
                        if (persistentVolumeClaim.getMetadata() == null || persistentVolumeClaim.getMetadata().getNamespace() == null || persistentVolumeClaim.getMetadata().getName() == null) {
                            continue;
                        }

                        onAdded.process(persistentVolumeClaim);
                    }
                    // The flag is set after each full list has been fed to the add callback,
                    // including repeat lists after an error. This lets other code know that the
                    // claim cache holds a complete snapshot.
                    setIsListAllPvcFinished(true);
                }

                try (Watch<V1PersistentVolumeClaim> watch = Watch.createWatch(
                        globalClient,
                        api.listPersistentVolumeClaimForAllNamespacesCall(null, null, null, fieldSelector, null, null, lastKnownResourceVersion, null, null, true, null),
                        new TypeToken<Watch.Response<V1PersistentVolumeClaim>>() {
                        }.getType())) {
                    for (Watch.Response<V1PersistentVolumeClaim> event : watch) {
                        V1PersistentVolumeClaim persistentVolumeClaim = event.object;

                        if (persistentVolumeClaim.getMetadata() == null || persistentVolumeClaim.getMetadata().getNamespace() == null || persistentVolumeClaim.getMetadata().getName() == null) {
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

    public void populatePersistentVolumeCacheFromWatch() {
        String fieldSelector = null;
        String labelSelector = null;
        String lastKnownResourceVersion = null;

        watchPersistentVolume(fieldSelector,
                labelSelector,
                lastKnownResourceVersion,

                new H1<V1PersistentVolume>() {
                    public void process(V1PersistentVolume pv) {
                        // Persistent volumes are keyed by UID, so a volume that is deleted and
                        // then recreated with the same name gets a new cache entry.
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

    public void watchPersistentVolume(
            String fieldSelector, String labelSelector, String lastKnownResourceVersion,
            H1<V1PersistentVolume> onAdded, H1<V1PersistentVolume> onModified, H1<V1PersistentVolume> onDeleted) {

        try {
            CoreV1Api api = new CoreV1Api(globalClient);

            while (true) {
                if (lastKnownResourceVersion == null) {
                    // This is a cluster-wide list of volumes, not a per-namespace list. It seeds
                    // the cache and the starting resource version.
                    V1PersistentVolumeList persistentVolumeList = api.listPersistentVolume(null, null, fieldSelector, labelSelector, null, null, null, null, null, false);
                    V1ListMeta v1ListMeta = persistentVolumeList.getMetadata();
                    if (v1ListMeta != null) lastKnownResourceVersion = v1ListMeta.getResourceVersion();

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

                        // Only name is checked here, because the volumes listed by this call are
                        // cluster-scoped.
                        if (persistentVolume.getMetadata() == null || persistentVolume.getMetadata().getName() == null) {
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
     * The sections are filled one after another. An ApiException from any of them stops the rest,
     * so later sections are not populated.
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
        // One query is run for each namespace selector. The results of each query are merged into
        // the same pack.
        for (String fieldSelector : getNamespaceSelector(p)) {
            populateAllKeys(p, getPersistentVolume(fieldSelector));
        }
    }

    private MapValue getPersistentVolume(String fieldSelector) {
        CoreV1Api api = new CoreV1Api(globalClient);
        try {
            // The field selector is passed in the third argument slot, and all paging, version and
            // watch arguments are left null. This makes it a single plain list request.
            Call call = api.listPersistentVolumeCall(null, null, fieldSelector, null, null, null, null, null, null, null, null);

            // The body is read as raw bytes so that it can be decoded with the charset the server
            // declares.
            ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>(){}.getType());
            try {
                String encoding = "utf8";
                // The encoding defaults to "utf8" and is replaced by any "charset=" parameter in a
                // Content-Type header. For example, "application/json; charset=UTF-8" gives "
                // UTF-8" after splitting on "=". If there are several headers, the last one that
                // matches wins.
                for (String contentType : resp.getHeaders().get("Content-Type")) {

                    String[] tokens = StringUtil.split(contentType, ";");
                    if (tokens.length > 1) {
                        String[] encodingTokens = StringUtil.split(tokens[1], "=");
                        // The parameter name is compared in lower case, so "Charset" and "CHARSET"
                        // are also accepted.
                        if ((encodingTokens.length == 2) && (encodingTokens[0].toLowerCase().equals("charset"))) {
                            encoding = encodingTokens[1];
                        }
                    }
                }

                JSONObject jsonResp = new JSONObject(new String(resp.getData(), encoding));
                MapValue ret = new MapValue();
                // Only the "items" array is kept, stored under the key "persistentvolumes".
                ret.put( "persistentvolumes", toMap(jsonResp).getList("items"));

                return ret;
            } catch (JSONException e) {
                ExceptionUtil.printStack(e);
            } catch (UnsupportedEncodingException e) {
                ExceptionUtil.printStack(e);
            }
        } catch (ApiException e1) {
            ExceptionUtil.printStack(e1);
        }
        // On any JSON, encoding or API failure an empty map is returned. The caller therefore
        // merges nothing for this selector instead of failing.
        return new MapValue();
    }

    public void populateDeployment(ParamPack p) throws ApiException {
        for (String fieldSelector : getNamespaceSelector(p)) {
            // Each namespace selector is combined with the same label selector taken from the
            // pack.
            populateAllKeys(p, getDeployment(fieldSelector, getLabelSelector(p)));
        }
    }


}
