package valvadex.agent.util;
import com.google.gson.reflect.TypeToken;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.ApiResponse;
import io.kubernetes.client.openapi.apis.AppsV1Api;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.apis.RbacAuthorizationV1Api;
import io.kubernetes.client.openapi.apis.StorageV1Api;
import io.kubernetes.client.openapi.models.CoreV1Event;
import io.kubernetes.client.openapi.models.V1DaemonSet;
import io.kubernetes.client.openapi.models.V1DaemonSetList;
import io.kubernetes.client.openapi.models.V1ReplicaSet;
import io.kubernetes.client.openapi.models.V1ReplicaSetList;
import io.kubernetes.client.util.Watch;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.data.KubernetesEvent;
import valvadex.lang.H1;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.FloatValue;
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
     * Shared by all instances so a new watch can resume where the last one stopped.
     */
    private static String eventResourceVersion = null;
    
    
    private ApiClient globalClient = null;
    
    

    
    /**
     * Returns the raw JSON body decoded with the response charset, or null if that charset is not
     * supported; API errors propagate to the caller.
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
     * Blocks until the watch stream ends or fails; callers re-invoke it to reconnect, relying on
     * the static eventResourceVersion kept between calls.
     */
    public void getKubernetesEvents(H1<KubernetesEvent> onAdded, H1<KubernetesEvent> onModified,
            H1<KubernetesEvent> onDeleted, H1<KubernetesEvent> onWarning, H1<KubernetesEvent> onNormal)
            throws Exception {
        CoreV1Api api = new CoreV1Api(globalClient);
        if (Configure.getInstance().debug) {
            Logger.green("getKubernetesEvents// eventResourceVersion=" + eventResourceVersion);
        }
        
        // The watch resumes from eventResourceVersion; null makes the server start from its
        // current state rather than a saved point, which is why every error path below resets it.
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
            for (Watch.Response<CoreV1Event> pack : watch) {
                event = pack.object;
                // A response with no object carries no resource version to resume from, so the
                // saved position is dropped and the next watch starts fresh.
                if (event == null) {
                    eventResourceVersion = null;
                    if (Configure.getInstance().debug) {
                        Logger.red("EVENT-NULL//type=" + pack.type + "status=" + pack.status);
                    }
                    continue;
                } else {
                    if (event.getLastTimestamp() != null) {
                        // Kubernetes timestamps have whole-second precision here, so seconds are
                        // scaled to milliseconds to compare with DateUtil.currentTime().
                        long eventLastSeen = event.getLastTimestamp().toEpochSecond() * 1000;
                        long now = DateUtil.currentTime();
                        // Events last seen more than eventSkipTime seconds ago are skipped, but
                        // their resource version is still recorded so a reconnect does not replay
                        // them. Example: with eventSkipTime 15, an event last seen at 100000 ms is
                        // skipped once now exceeds 115000 ms.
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
                    eventType = pack.type;
                    // ADDED and MODIFIED events go to their own handler and also to both the
                    // warning and normal handlers; each handler is called for every such event
                    // regardless of the event's own type.
                    switch (eventType) {
                    case "ADDED":
                        kubeEvent.watchEventType = "ADDED";
                        onAdded.process(kubeEvent);
                        onWarning.process(kubeEvent);
                        onNormal.process(kubeEvent);
                        break;
                    case "MODIFIED":
                        kubeEvent.watchEventType = "MODIFIED";
                        onModified.process(kubeEvent);
                        onWarning.process(kubeEvent);
                        onNormal.process(kubeEvent);
                        break;
                    case "DELETED":
                        break;
                    case "ERROR":
                        if (Configure.getInstance().debug) {
                            Logger.red("EVENT-ERROR//type=" + pack.type + "//status=" + pack.status);
                        }
                        // Once set, this flag stays true for the rest of the watch, so every later
                        // event in the same stream also clears the resume position instead of
                        // advancing it.
                        eventTypeErrorOccurred = true;
                        eventResourceVersion = null;
                        break;
                    default:
                        if (Configure.getInstance().debug) {
                            Logger.red("EVENT-UNKNOWN//type=" + pack.type + "//status=" + pack.status);
                        }
                    }
                    if (!eventTypeErrorOccurred) {
                        if (Configure.getInstance().debug) {
                            Logger.red("EVENT-STD//" + "type=" + pack.type + "// name="
                                    + pack.object.getMetadata().getName() + "//status=" + pack.status);
                        }
                        // DELETED events do not advance the resume position; only added, modified
                        // and unknown types do.
                        if (!pack.type.equalsIgnoreCase("DELETED")) {
                            eventResourceVersion = event.getMetadata().getResourceVersion();
                        }
                    } else {
                        eventResourceVersion = null;
                    }
                } catch (Exception e) {
                    Logger.red("EVENT-ERROR//" + "name=" + event.getMetadata().getName() + "type=" + pack.type);
                }
            }
        } catch(Exception e) {
            Logger.println("KubernetesAPIHelper", "AfterCreateWatchEventError:"+e.getMessage());
        } finally {
            Logger.println("KubernetesAPIHelper", "closing getKubernetesEvent ");
            try {
                // The watch is closed on every exit, including normal end of stream and errors
                // thrown while iterating.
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
     * Each serviceName value is a comma-separated list of namespace:name pairs; entries without
     * exactly one colon are skipped. Example: "default:web,kube-system:dns" yields two lookups.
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
                        // A failed lookup still adds an empty map, so the result list keeps one
                        // entry per valid pair.
                        MapValue serviceMap = getDescribeService(namespace, serviceName);
                        describeServices.add(serviceMap);
                    }
                }
            }
        }
        populateAllKeys(p, ret);
    }

    private MapValue getDescribeService(String namespace, String serviceName) {
        CoreV1Api v1api = new CoreV1Api(globalClient);
        try {
            Call call = v1api.readNamespacedServiceCall(serviceName, namespace, null, null);

            ApiResponse<byte[]> nApiResponse = v1api.getApiClient().execute(call, new TypeToken<byte[]>() {
            }.getType());
            JSONObject jsonResp;
            try {
                String encoding = "utf8";
                // The body is decoded as utf8 unless a Content-Type header carries a charset
                // parameter; with several headers the last charset found wins. Example:
                // "application/json; charset=ISO-8859-1" selects ISO-8859-1.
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
        // Any API, JSON or encoding failure yields an empty map instead of an exception.
        return new MapValue();
    }

    public void populateDescribeNodes(ParamPack p) {
        MapValue ret = new MapValue();
        ListValue describeNodes = ret.newList("describeNodes");
        if (p.containsKey("nodeName")) {
            ListValue nodeNameList = p.getList("nodeName");
            Iterator<Value> nodeNameIter = nodeNameList.iterator();
            while (nodeNameIter.hasNext()) {
                Value nodeNameValue = nodeNameIter.next();
                // Each nodeName value may hold several comma-separated node names, and each gets
                // one entry, empty if the lookup fails.
                String[] nodeNames = StringUtil.split(nodeNameValue.toString(), ",");
                for (String nodeName : nodeNames) {
                    MapValue nodeMap = getDescribeNode(nodeName);
                    describeNodes.add(nodeMap);
                }
            }
        }
        populateAllKeys(p, ret);
    }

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
    
    private MapValue coNsLookup;
    

    private MapValue podReplicasetLookup;

    private MapValue podReplicationcontrollerLookup;
    
    public MapValue getPodnameReplicasetLookup() {
        return podReplicasetLookup;
    }

    public MapValue getPodnameReplicationcontrollerLookup() {
        return podReplicationcontrollerLookup;
    }
    
    /**
     * Unknown keys are created on first lookup as a zero DecimalValue, so getPerfValue never
     * returns null.
     */
    @SuppressWarnings("serial")
    private StringKeyLinkedMap<Value> perfCache = new StringKeyLinkedMap<Value>() {
        @Override
        protected Value create(String key) {
            return new DecimalValue(0);
        };
    };

    public Value getPerfValue(String key) {
        return perfCache.intern(key);
    }
    
    private Boolean watch;
    
    /**
     * Errors are printed and swallowed; the handler may have received only some replica sets
     * before a failure.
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
     * One role query runs per namespace selector, and each result is merged into the pack through
     * populateAllKeys.
     */
    public void populateRole(ParamPack p) {
        for (String fieldSelector : getNamespaceSelector(p)) {
            populateAllKeys(p, getAllRoles(fieldSelector, getLabelSelector(p)));
        }
    }

    
    

    private ApiResponse<byte[]> getRoleAPI(String _continue, String fieldSelector, String labelSelector) throws ApiException {
        ApiResponse<byte[]> resp = null;
        RbacAuthorizationV1Api api = new RbacAuthorizationV1Api(globalClient);
        Call call = api.listRoleForAllNamespacesCall(null, _continue, fieldSelector, labelSelector, null, null, null, null, null, null, null);
        resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {}.getType());

        return resp;
    }

    
    private MapValue getAllRoles(String fieldSelector, String labelSelector) {
        try {
            ListValue items = new ListValue();
            String _continue = null;
            // Pages are fetched until the server returns no continue token; all pages' items are
            // merged into one list.
            do {
                ApiResponse<byte[]> resp = getRoleAPI(_continue, fieldSelector, labelSelector);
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
                            // The token is only overwritten when present, so a page whose body
                            // fails to parse leaves the previous token and the same page is
                            // requested again.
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
            // An API failure on any page discards all pages gathered so far and returns an empty
            // map.
            ExceptionUtil.printStack(e);
        }
        return new MapValue();
    }

    

    public void populateRoleBinding(ParamPack p) {
        for (String fieldSelector : getNamespaceSelector(p)) {
            populateAllKeys(p, getAllRoleBindings(fieldSelector, getLabelSelector(p)));
        }
    }

    private MapValue getAllRoleBindings(String fieldSelector, String labelSelector) {
        try {

            ListValue items = new ListValue();
            String _continue = null;
            // Same paging rule as for roles: continue tokens are followed until empty, and items
            // from every page are combined under "roleBinding".
            do {
                ApiResponse<byte[]> resp = getRoleBindingAPI(_continue, fieldSelector, labelSelector);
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
        ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {}.getType());
        return resp;
    }

    public void populateClusterRole(ParamPack p) {
        for (String fieldSelector : getNamespaceSelector(p)) {
            populateAllKeys(p, getAllClusterRoles(fieldSelector, getLabelSelector(p)));
        }
    }
}
