package valvadex.agent.util;
import com.google.gson.reflect.TypeToken;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.ApiResponse;
import io.kubernetes.client.openapi.apis.AppsV1Api;
import io.kubernetes.client.openapi.apis.BatchV1Api;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.StatGeneralPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.DoubleValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.org.json.JSONArray;
import valvadex.org.json.JSONException;
import valvadex.org.json.JSONObject;
import valvadex.util.DateUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringList;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

public class KubernetesAPIHelper extends Thread {

    private ApiClient globalClient;

    /**
     * Lists deployments across all namespaces with the given selectors. The result holds the
     * converted "items" under "deployments". On any API, parse or charset failure it returns an
     * empty MapValue.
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
        } catch (ApiException e1) {
            ExceptionUtil.printStack(e1);
        }
        return new MapValue();
    }

    /**
     * Recursively converts a JSON object into MapValue. Nested objects become MapValue and arrays
     * become ListValue. Scalars of other types, including JSON null, are dropped by populateMap.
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
     * Only these boxed scalar types are stored; a key whose value is of any other type is omitted
     * from the map.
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
     * Same conversion as toMap but for arrays. The element order is kept, and unsupported scalars
     * are skipped, so indices can shift.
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
     * Runs one list request per field selector. With several namespaces, each result is merged
     * into p in turn by populateAllKeys.
     */
    public void populateReplicaset(ParamPack p) throws ApiException {
        for (String fieldSelector : getNamespaceSelector(p)) {
            populateAllKeys(p, getReplicaset(fieldSelector, getLabelSelector(p)));
        }
    }

    /**
     * Same as getDeployment, but the items are stored under "replicaset".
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
     * The all-namespace listing runs first and the per-namespace project listing second. An
     * ApiException from either is rethrown unchecked and skips whatever remains.
     */
    public void sendReplicaSetManifest(MapValue namespaceLookup) {
        try {
            sendAllNamespaceRsListManifest();
            sendNsProjectRsListManifest(namespaceLookup);
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }
    }


    private void sendAllNamespaceRsListManifest() throws ApiException {
        AppsV1Api api = new AppsV1Api(globalClient);
        // The page size comes from configuration. It is passed as the list call's limit parameter.
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
        String _continue = null;

        // The list is paged. A null continuation token asks for the first page. Each following
        // request passes back the token from the previous response, and the loop ends when a
        // response carries no token.
        while (true) {
            okhttp3.Call call = api.listReplicaSetForAllNamespacesCall(null,
                    _continue, null, null, limit, null, null, null, null, null, null);

            ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {
            }.getType());

            try {
                _continue = sendObjectManifestResponse(resp, "ReplicaSet");
                if (_continue == null) break;
            } catch (JSONException e) {
                ExceptionUtil.printStack(e);
            } finally {
                // The pause runs after every page, including the last one, so a listing of N pages
                // takes at least N times three seconds. This spaces out the requests made to the
                // API server.
                ThreadUtil.sleep(3000);
            }
        }
        Logger.println("KubernetesAPIHelper", "sendAllNamespaceRsListMeta finish");
    }

    /**
     * Sends the items of one page and returns the continuation token for the next page, or null
     * when paging should stop.
     */
    private String sendObjectManifestResponse(ApiResponse<byte[]> resp, String kind) {
        try {
            String encoding = getEncodingFromResponseHeader(resp);
            String response = new String(resp.getData(), encoding);
            JSONObject jsonResp = new JSONObject(response);

            JSONArray items = jsonResp.optJSONArray("items");
            if (items != null && items.length() != 0) {
                sendObjectManifestList(items, kind);
            }

            // A missing "metadata" object or a missing "continue" key both mean there are no more
            // pages. Any parse or charset failure also returns null, which ends the caller's
            // paging loop.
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
     * Sends one TagCountPack per object, then one StatGeneralPack holding all manifests of the
     * page. All packs share one timestamp so they can be matched. Within the StatGeneralPack,
     * manifests and uids are parallel lists in the same order. Non-object entries in the array are
     * skipped in both lists.
     */
    private void sendObjectManifestList(JSONArray items, String objectKind) {
        SecurityMaster securityMaster = SecurityMaster.getInstance();
        long time = DateUtil.now();
        StringList manifests = new StringList();
        StringList uids = new StringList();
        // getJSONObject("metadata") and getString("uid") throw if an item lacks them. The
        // JSONException aborts the whole page, including the StatGeneralPack.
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

    private TagCountPack makeObjectManifestListTagCount(JSONObject metadata, String objectKind, String eventUid, long time) {
        SecurityMaster securityManager = SecurityMaster.getInstance();
        TagCountPack t = new TagCountPack();
        t.pcode = securityManager.PCODE;
        t.oid = securityManager.OID;
        t.time = time;

        // Tags identify the object. Namespace is optional because cluster-scoped objects have
        // none. An eventUid of null is stored as an empty string so the field is always present.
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
     * The manifest list is keyed by the lower-cased kind (for example "ReplicaSet" becomes
     * "replicaset"), and the pack id is "replicaset_manifest". Readers must use the same
     * lower-cased name.
     */
    private StatGeneralPack makeStatGeneralPackForObjectManifest(String kind, StringList manifests, StringList uids, long time) {
        SecurityMaster securityMaster = SecurityMaster.getInstance();
        StatGeneralPack statGeneralPack = new StatGeneralPack((short) 2321);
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
     * Defaults to "utf8". The charset is taken from the text after the first ';' in a Content-Type
     * header, for example "application/json; charset=UTF-8" gives "UTF-8". If several headers
     * carry a charset, the last one wins. An unknown charset name makes new String throw
     * UnsupportedEncodingException.
     */
    private String getEncodingFromResponseHeader(ApiResponse<byte[]> resp) {
        String encoding = "utf8";
        List<String> contentTypes = resp.getHeaders().get("Content-Type");
        // Assumes the response always has a Content-Type header. A null list here throws
        // NullPointerException.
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

    private void sendNsProjectRsListManifest(MapValue namespaceLookup) throws ApiException {
        // With no namespaces there is nothing to send, and no API client is created.
        if (namespaceLookup.isEmpty()) return;

        AppsV1Api api = new AppsV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
        String _continue = null;

        StringEnumer nsEnum = namespaceLookup.keys();
        while (nsEnum.hasMoreElements()) {
            String namespace = nsEnum.nextString();
            // Each pass fetches one page of at most limit objects for this namespace and follows
            // the server's continuation token until none is returned.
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

    private String sendNsProjectObjectManifestResponse(ApiResponse<byte[]> resp, String kind, String namespace) {
        try {
            String encoding = getEncodingFromResponseHeader(resp);
            String response = new String(resp.getData(), encoding);
            JSONObject jsonResp = new JSONObject(response);

            // getJSONArray throws when "items" is absent, which is caught below and ends paging.
            // The all-namespace variant uses optJSONArray and goes on to read the token.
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
     * Same payload as sendObjectManifestList, but every pack is routed through
     * ProjectNamespaceHelper under the given namespace instead of being sent directly with this
     * agent's OID.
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
     * Unlike the ReplicaSet and CronJob variants, an ApiException here is swallowed, and any
     * remaining step is skipped.
     */
    public void sendReplicationControllerManifest(MapValue namespaceLookup) {
        try {
            sendAllNamespaceRcListManifest();
            sendNsProjectRcListManifest(namespaceLookup);
        } catch (ApiException e) {
            ExceptionUtil.ignore(e);
        }
    }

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
     * Builds one field selector per requested namespace, each combined with the optional name
     * filter. For example, namespaces [a,b] with name x give
     * "metadata.namespace=a,metadata.name=x" and "metadata.namespace=b,metadata.name=x". With no
     * filters the result is a single null entry, so callers still make exactly one unfiltered
     * request.
     */
    private String[] getNamespaceSelector(ParamPack p) {
        StringList fieldSelectors = new StringList();
        StringBuffer fieldSelectorPostfix = new StringBuffer();
        if (p.containsKey("name")) {
            fieldSelectorPostfix.append("metadata.name=").append(p.getText("name"));
        }
        if (p.containsKey("namespace")) {
            String[] namespaces = null;
            // value type 70: list, 50: text
            if (p.get("namespace").getValueType() == 70) {
                namespaces = p.getList("namespace").toStringArray();
            } else if (p.get("namespace").getValueType() == 50) {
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
        // A null selector means no field filtering in the list call.
        if (fieldSelectors.size() < 1) fieldSelectors.add(null);
        return fieldSelectors.toArray();
    }

    public void populateDaemonset(ParamPack p) throws ApiException {
        for (String fieldSelector : getNamespaceSelector(p)) {
            populateAllKeys(p, getDaemonset(fieldSelector, getLabelSelector(p)));
        }
    }

    /**
     * Same as getDeployment, but the items are stored under "daemonset".
     */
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

    public void populatePod(ParamPack p) throws ApiException {
        for (String fieldSelector : getNamespaceSelector(p)) {
            populateAllKeys(p, getPod(fieldSelector, getLabelSelector(p)));
        }
    }

    /**
     * List labels are joined with commas, which Kubernetes treats as AND. For example,
     * ["app=web","tier=fe"] gives "app=web,tier=fe". A label of any other value type yields an
     * empty selector rather than null.
     */
    private String getLabelSelector(ParamPack p) {
        if (p.containsKey("label")) {
            StringBuffer labelSelector = new StringBuffer();
            // value type 70: list, 50: text
            if (p.get("label").getValueType() == 70) {
                ListValue labels = p.getList("label");
                int i = 0;
                Iterator<Value> labelIter =labels.iterator();
                while (labelIter.hasNext()) {
                    if (i++ > 0) labelSelector.append(",");
                    Value labelNvalue = labelIter.next();
                    labelSelector.append(labelNvalue.toString());
                }
            } else if (p.get("label").getValueType() == 50) {
                labelSelector.append(p.getText("label"));
            }
            return labelSelector.toString();
        } else {
            return null;
        }
    }

    /**
     * An ApiException is rethrown unchecked. A failure in the all-namespace pass skips the
     * per-namespace pass.
     */
    public void sendCronJobManifest(MapValue namespaceLookup) {
        try {
            sendAllNamespaceCronJobManifest();
            sendNsProjectCronJobManifest(namespaceLookup);
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }
    }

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

}
