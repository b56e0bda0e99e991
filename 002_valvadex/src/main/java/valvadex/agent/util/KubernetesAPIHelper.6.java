package valvadex.agent.util;
import com.google.gson.reflect.TypeToken;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.ApiResponse;
import io.kubernetes.client.openapi.apis.ApiextensionsV1Api;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.apis.CustomObjectsApi;
import io.kubernetes.client.openapi.apis.RbacAuthorizationV1Api;
import io.kubernetes.client.openapi.apis.StorageV1Api;
import io.kubernetes.client.openapi.models.V1CustomResourceDefinition;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.org.json.JSONException;
import valvadex.org.json.JSONObject;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

/**
 * Lists Kubernetes objects page by page through the shared client and forwards each page's
 * manifests. It also fills request packs with node, service, ingress and pod data.
 */
public class KubernetesAPIHelper extends Thread {
    private ApiClient globalClient;

    private void sendAllNamespaceStorageClassManifest(MapValue namespaceLookup)
            throws ApiException {
        StorageV1Api api = new StorageV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;

        String _continue = null;
        while(true) {
            // The limit comes from configuration on each call, and _continue carries the server's
            // paging token. Null on the first call starts from the beginning.
            okhttp3.Call call = api.listStorageClassCall(null, null, _continue, null, null, limit, null, null, null, null, null);
            ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {
            }.getType());

            try {
                _continue = sendObjectManifestResponse(resp,"StorageClass");

                // the same page is also sent once per looked-up namespace
                if (!namespaceLookup.isEmpty()) {
                    StringEnumer nsEnum = namespaceLookup.keys();
                    while (nsEnum.hasMoreElements()) {
                        String namespace = nsEnum.nextString();
                        sendNsProjectObjectManifestResponse(resp,"StorageClass", namespace);
                    }
                }
                // The loop ends only when the sender returns a null token. Any non-null value,
                // even an empty one, requests another page.
                if (_continue!=null) {
                } else {
                    break;
                }
            } catch (JSONException e) {
                Logger.println("KubernetesAPIHelper", e);
            } finally {
                // Runs after every page, including the last one and any failed parse, so each page
                // costs at least 3 seconds. For example, 5 pages take about 15 seconds.
                ThreadUtil.sleep(3000);
            }
        }

        Logger.println("KubernetesAPIHelper", "sendAllNamespaceStorageClassManifest finish");
    }

    public void sendClusterRoleBindingManifest() {
        try {
            sendAllClusterRoleBindingManifest();
        } catch (ApiException e) {
            // API failures are rethrown unchecked, so the caller's thread sees them instead of a
            // checked exception.
            throw new RuntimeException(e);
        }
    }

    private void sendAllClusterRoleBindingManifest()
            throws ApiException {
        RbacAuthorizationV1Api api = new RbacAuthorizationV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;

        String _continue = null;
        while(true) {
            okhttp3.Call call = api.listClusterRoleBindingCall(null, null, _continue, null, null, limit, null, null, null, null, null);
            ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>(){}.getType());

            try {
                // This stops only when the sender reports no further token. Parse errors repeat
                // the same page after the 3-second pause.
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


    public void sendClusterRoleManifest() {
        try {
            sendAllClusterRoleManifest();
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }
    }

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

    public void sendCustomResourceDefinitionManifest() {
        try {
            sendAllCustomResourceDefinitionManifest();
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }
    }

    public void sendCustomResourceManifest() {
        try {
            sendAllCustomResourceManifest();
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }
    }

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
    private void sendAllCustomResourceManifest()
            throws ApiException {
        CustomObjectsApi customObjectsApi = new CustomObjectsApi(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;

        // All definitions are collected before any custom objects are listed. The loop below then
        // walks them in key order.
        StringKeyLinkedMap<V1CustomResourceDefinition> v1CustomResourceDefinitionStringKeyLinkedMap = getAllCustomResourceDefinition();

        for(String getKey : v1CustomResourceDefinitionStringKeyLinkedMap.keyArray()){
            V1CustomResourceDefinition crd = v1CustomResourceDefinitionStringKeyLinkedMap.get(getKey);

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
                // Only the first entry in spec.versions is used to build the request path. An
                // empty versions list throws here and the definition is skipped.
                version = crd.getSpec().getVersions().get(0).getName();
                plural = crd.getSpec().getNames().getPlural();
                scope = crd.getSpec().getScope();
            } catch (Exception e) {
                Logger.println("KubernetesAPIHelper.listCustomResource: " + e.getMessage());
                continue;
            }

            try {
                // Each definition pages independently, with _continue reset to null per
                // definition. An ApiException from any page ends paging for that definition only.
                // The outer loop then moves on to the next one.
                while (true) {

                    okhttp3.Call call;
                    if ("Namespaced".equalsIgnoreCase(scope)) {
                        // An empty namespace argument is passed for namespaced resources, so the
                        // request is not tied to a single namespace.
                        call = customObjectsApi.listNamespacedCustomObjectCall(group, version, "", plural, null, null, _continue, null, null, limit, null, null, null, null, null);
                    } else {
                        call = customObjectsApi.listClusterCustomObjectCall(group, version, plural, null, null, _continue, null, null, limit, null, null, null, null, null);
                    }

                    ApiResponse<byte[]> resp = customObjectsApi.getApiClient().execute(call, new TypeToken<byte[]>() {
                    }.getType());

                    try {
                        _continue = sendObjectManifestResponse(resp, crdName);
                        // This loop also stops on an empty token, unlike the other list loops that
                        // stop only on null. So an empty continue value ends paging here instead
                        // of requesting again.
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

    public void sendNodeManifest() {
        try {
            sendAllNodeManifest();
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }
    }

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

    public void sendRoleManifest(MapValue namespaceLookup) {
        // The cluster-wide listing runs first, then one pass per looked-up namespace. An
        // ApiException in the first step skips the second.
        try {
            sendAllNamespaceRoleManifest();
            sendNsRoleManifest(namespaceLookup);
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }
    }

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
    private void sendNsRoleManifest(MapValue namespaceLookup)
            throws ApiException {
        // With no namespaces to look up, no API client is built and nothing is sent.
        if (namespaceLookup.isEmpty()) {
            return;
        }
        RbacAuthorizationV1Api api = new RbacAuthorizationV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
        String _continue = null;

        // _continue is declared once outside the namespace loop, so a namespace starts its first
        // page with whatever token is left from the one before. That is null only because each
        // inner loop exits after a null token.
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

    public void sendServiceAccountManifest(MapValue namespaceLookup) {
        try {
            sendAllNamespaceServiceAccountManifest();
            sendNsServiceAccountManifest(namespaceLookup);
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }
    }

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

    private void sendNsServiceAccountManifest(MapValue namespaceLookup)
            throws ApiException {
        if (namespaceLookup.isEmpty()) {
            return;
        }

        CoreV1Api api = new CoreV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
        String _continue = null;

        // _continue lives outside the per-namespace loop, so every namespace after the first
        // starts with the token left by the one before. Inner loops exit only on null, which keeps
        // the first request of each namespace unpaged.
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

    private MapValue getPod(String fieldSelector, String labelSelector) {
        CoreV1Api api = new CoreV1Api(globalClient);
        Integer limit = Configure.getInstance().pod_query_limit;

        MapValue ret = new MapValue();
        ListValue pods = ret.newList("pod");

        String _continue = null;
        try {
            while(true) {
                // Uses pod_query_limit, not the manifest fetch limit, as the page size for this
                // lookup.
                okhttp3.Call call = api.listPodForAllNamespacesCall(null, _continue, fieldSelector, labelSelector, limit, null, null, null, null, null, null);
                ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>(){}.getType());

                try {
                    // charset from the Content-Type header, utf8 if none is given
                    String encoding = "utf8";
                    List<String> contentTypes = resp.getHeaders().get("Content-Type");
                    // If several Content-Type values carry a charset, the last one wins. Only the
                    // first parameter after ';' is checked.
                    for (String contentType : contentTypes) {
                        String[] tokens = StringUtil.split(contentType, ";");
                        if (tokens.length > 1) {
                            String[] encodingTokens = StringUtil.split(tokens[1], "=");
                            if (encodingTokens.length == 2 && encodingTokens[0].toLowerCase().equals("charset")) {
                                encoding = encodingTokens[1];
                            }
                        }
                    }

                    // An unknown charset name throws UnsupportedEncodingException, which is only
                    // logged. The loop then retries with the same token.
                    JSONObject jsonResp = new JSONObject(new String(resp.getData(), encoding));

                    // Items from every page are appended into the single "pod" list, so the result
                    // holds the whole paged set.
                    ListValue podsThisTime = toMap(jsonResp).getList("items");
                    Iterator<Value> iter = podsThisTime.iterator();
                    while (iter.hasNext()) {
                        Value v = iter.next();
                        pods.add(v);
                    }

                    if (jsonResp.has("metadata")) {
                        JSONObject metadata = jsonResp.getJSONObject("metadata");
                        // Paging stops only when metadata has no "continue" key. A present but
                        // empty value keeps requesting.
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
                } catch(UnsupportedEncodingException e) {
                    Logger.println("KubernetesAPIHelper", e);
                }
            }
        } catch (ApiException e) {
            ExceptionUtil.printStack(e);

            return ret;
        }

        return ret;
    }

    public void sendPodManifest(MapValue namespaceLookup) {
        try {
            // All-namespace pods are sent first, then per-namespace pods for each looked-up
            // namespace.
            sendAllNamespacePodListManifest();
            sendNsProjectPodListManifest(namespaceLookup);
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }
    }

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

    private void sendNsProjectPodListManifest(MapValue namespaceLookup)
            throws ApiException {
        if (namespaceLookup.isEmpty()) {
            return;
        }
        CoreV1Api api = new CoreV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;

        String _continue = null;
        // The continue token is shared across namespaces. Each inner loop breaks only when it is
        // null, so the next namespace begins from the first page.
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

    public void populateNode(ParamPack p) throws ApiException {
        // One node query runs per field selector from getNamespaceSelector. Every result is merged
        // into the same pack by populateAllKeys.
        for (String fieldSelector : getNamespaceSelector(p)) {
            populateAllKeys(p, getNode(fieldSelector, getLabelSelector(p)));
        }
    }

    private MapValue getNode(String fieldSelector, String labelSelector) {
        CoreV1Api api = new CoreV1Api(globalClient);

        try {
            // Node lists here are fetched in a single request with no limit or continue token.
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

        // Any parse, charset or API failure yields an empty map, so the caller merges nothing for
        // that selector.
        return new MapValue();
    }

    public void populateService(ParamPack p) {
        for (String fieldSelector : getNamespaceSelector(p)) {
                populateAllKeys(p, getService(fieldSelector, getLabelSelector(p)));
        }
    }
    
    private MapValue getService(String fieldSelector, String labelSelector) {
        CoreV1Api api = new CoreV1Api(globalClient);

        try {
            // A single unpaged request across all namespaces, filtered only by the given
            // selectors.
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
                // The result is keyed "service" so populateAllKeys places it under that name in
                // the pack.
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

        // Failures produce an empty map rather than an exception, so populateService never throws
        // from here.
        return new MapValue();
    }

    public void populateIngress(ParamPack p) {
        // One ingress query runs per selector, with the same label selector applied to each.
        for (String fieldSelector : getNamespaceSelector(p)) {
            populateAllKeys(p, getIngress(fieldSelector, getLabelSelector(p)));
        }
    }
    
}
