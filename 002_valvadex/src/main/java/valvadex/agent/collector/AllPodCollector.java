/*
 * Keeps a periodically refreshed, in-memory index of every pod in the cluster, grouped by the node
 * each pod is scheduled on. getInstance creates the single collector, prepares the shared
 * ApiClient and starts it as a daemon thread. When collect_apiserver_metric_by_leader is set, run
 * waits kubeapi_interval and then calls process, over and over. process fills a fresh head and
 * node table through parse, which follows the list API's continue token page by page and hands
 * each page to collectPage. The fields are replaced only after a fully successful pass, and
 * getPodsFilteredByNodeName reads them to build a pod-list JSON for one node.
 */
package valvadex.agent.collector;

import com.google.gson.reflect.TypeToken;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiResponse;
import io.kubernetes.client.openapi.apis.CoreV1Api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.util.KubernetesAPIHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

public class AllPodCollector extends Thread {
    
    /**
     * Shared by every instance and set once by init(), so the first client that
     * KubernetesAPIHelper.initClient makes wins and later init() calls return at once.
     */
    private static ApiClient client;
    /**
     * Singleton created lazily by getInstance.
     */
    private static AllPodCollector allPodCollector;
    private static final Configure configure = Configure.getInstance();
    

    /**
     * Synchronized so concurrent first callers share one collector thread; init runs here and
     * again in run, so a failed first client setup gets one more try.
     */
    public static synchronized AllPodCollector getInstance() {
    	if(allPodCollector == null) {
    		allPodCollector = new AllPodCollector();
            allPodCollector.init();
            allPodCollector.setDaemon(true);
            allPodCollector.start();
    	}
        return allPodCollector;
    }

    /**
     * Returns true once the last page has been read; any exception logs and returns false, leaving
     * head and nodeTable partly filled, which process then discards.
     */
    public boolean parse(JSONObject head, StringKeyLinkedMap<List<JSONObject>> nodeTable) {
        Configure config = Configure.getInstance();
        String _continue = null;
        try {
            CoreV1Api api = new CoreV1Api(client);

            do {
                // The continue token is null for the first page and the previous page's token
                // afterwards; pod_query_limit caps the pods returned per page.
                Call call = api.listPodForAllNamespacesCall(null, _continue, null, null, config.pod_query_limit, null,
                        null, null, null, null, null);

                // Fetched as raw bytes so the body can be decoded with a chosen charset and parsed
                // with org.json instead of the typed models.
                ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {
                }.getType());

                // Defaults to utf8; a Content-Type parameter whose name is "encoding" (any case)
                // overrides it, and the last such header wins, e.g.
                // "application/json;encoding=utf8".
                String encoding = "utf8";
                List<String> contentTypes = resp.getHeaders().getOrDefault("Content-Type", new ArrayList<String>());
                for (String contentType : contentTypes) {
                    String[] tokens = StringUtil.split(contentType, ";");
                    if (tokens.length > 1) {
                        String[] encodingTokens = StringUtil.split(tokens[1], "=");
                        if (encodingTokens.length == 2) {
                            if (encodingTokens[0].toLowerCase().equals("encoding")) {
                                encoding = encodingTokens[1];
                            }
                        }
                    }
                }

                // An unknown encoding name throws here and lands in the generic catch, so parse
                // returns false.
                JSONObject ret = new JSONObject(new String(resp.getData(), encoding));

                collectPage(head, nodeTable, ret);

                JSONObject metadata = ret.optJSONObject("metadata");
                if (metadata == null) {
                    break;
                }

                // optString yields an empty string rather than null when the key is absent, so the
                // check below ends paging on the last page.
                _continue = metadata.optString("continue");

                if (!(_continue != null && !_continue.isEmpty())) {
                    break;
                }
            } while (true);
            return true;
        } catch (JSONException  e) {
            Logger.println("AllPodCollector", e);
        } catch (Exception ex) {
            Logger.println("AllPodCollector", ex);
        }
        return false;
    }
    
    /**
     * Copies the list's top-level fields except "items" into head, only from the first page, then
     * groups each pod under spec.nodeName. A malformed item is skipped without aborting the rest
     * of the page.
     */
    private static void collectPage(JSONObject head, StringKeyLinkedMap<List<JSONObject>> nodeTable, JSONObject ret) {
    	
    	try {
	        // head is empty only before the first page is copied in, because process always passes
	        // a new object; later pages never overwrite it.
	        if (head.length() == 0) {
	            Iterator<String> itr = ret.keys();

	            while (itr.hasNext()) {
	                String key = itr.next();
	                if (!key.equals("items")) {
	                    Object val = ret.get(key);
	                    head.put(key, val);
	                }
	            }
	        }
	
	        JSONArray items = ret.optJSONArray("items");
	        if (items == null) {
	            return;
	        }
	        for (int i = 0; i < items.length(); i++) {
	        	try {
		            JSONObject jo = items.optJSONObject(i);
		            if (jo != null) {
		                JSONObject spec = jo.optJSONObject("spec");
		                if (spec != null) {
		                    // A pod without spec.nodeName is filed under the empty key, since
		                    // optString returns an empty string here, not null.
		                    String nodeName = spec.optString("nodeName");
		                    if (nodeName != null) {
		                        // The table from process overrides create to return a new
		                        // ArrayList, so each node name gets its own list.
		                        nodeTable.intern(nodeName).add(jo);
		                    }
		                }
		            }
	        	} catch (Throwable e) {
	        		// Per-item failures are silent unless debug is on.
	        		if(Configure.getInstance().debug) {
		        		Logger.getCallStack(e);
	        		}		        	
		        }
	        }
    	} catch (Throwable t) {
    		if(Configure.getInstance().debug) {
        		Logger.getCallStack(t);
    		}
        }
    }

    /**
     * Last complete snapshot: node name to its pods; replaced as a whole by process.
     */
    StringKeyLinkedMap<List<JSONObject>> nodeTable = new StringKeyLinkedMap<List<JSONObject>>();
    /**
     * Top-level list fields (such as metadata, apiVersion, kind) from the first page of the last
     * successful pass.
     */
    JSONObject head = new JSONObject();


    /**
     * Returns at once if a client already exists; on failure the error is logged and client stays
     * null.
     */
    private void init() {
        if (client != null) {
            return;
        }

        try {
            client = KubernetesAPIHelper.initClient(Integer.MAX_VALUE - 1);
        } catch (Throwable e) {
            Logger.println("AllPodCollector.run",
                    "error=" + e.getMessage());
        }
    }

    @Override
    public void run() {
        // With the flag off, run returns right away and the thread ends, so the snapshot fields
        // keep their initial empty values.
        if (this.configure.collect_apiserver_metric_by_leader) {
            this.init();

            Configure conf = Configure.getInstance();

            while (true) {
                // Sleeping first means the first snapshot appears only after one interval.
                ThreadUtil.sleep(conf.kubeapi_interval);

                try {
                    this.process();
                } catch (Exception e) {
                    Logger.println("AllPodCollector", "error=" + e.getMessage());
                }
            }
        }
    }

    protected void process() throws Exception {

        JSONObject head = new JSONObject();
        StringKeyLinkedMap<List<JSONObject>> nodeTable = new StringKeyLinkedMap<List<JSONObject>>() {
            @Override
            protected List<JSONObject> create(String key) {
                return new ArrayList<JSONObject>();
            }
        };

        boolean ok = this.parse(head, nodeTable);

        // A failed pass keeps the previous snapshot in place.
        if (ok) {
            this.head = head;
            this.nodeTable = nodeTable;
        }

    }


    /**
     * Returns null when the node has no pods in the current snapshot; otherwise wraps its pods
     * with the stored metadata, apiVersion and kind. A missing key in head throws, is swallowed,
     * and leaves the remaining keys out.
     */
    public String getPodsFilteredByNodeName(String nodeName) {
        List<JSONObject> jsonObjects = this.nodeTable.get(nodeName);
        if (jsonObjects == null) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("items", jsonObjects);
        try {
            jsonObject.put("metadata", head.get("metadata"));
            jsonObject.put("apiVersion", head.get("apiVersion"));
            jsonObject.put("kind", head.get("kind"));
        } catch (Throwable e) {
        }
        return jsonObject.toString();
    }

    /**
     * May return null if client creation failed.
     */
    public ApiClient getClient() {
        return client;
    }

}
