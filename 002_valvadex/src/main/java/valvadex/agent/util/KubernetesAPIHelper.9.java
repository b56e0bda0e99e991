package valvadex.agent.util;
import com.google.gson.reflect.TypeToken;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.ApiResponse;
import io.kubernetes.client.openapi.apis.ApiextensionsV1Api;
import io.kubernetes.client.openapi.apis.AppsV1Api;
import io.kubernetes.client.openapi.apis.BatchV1Api;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.apis.CustomObjectsApi;
import io.kubernetes.client.openapi.apis.RbacAuthorizationV1Api;
import io.kubernetes.client.openapi.models.V1CustomResourceDefinition;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.List;

import okhttp3.Call;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.org.json.JSONException;
import valvadex.org.json.JSONObject;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

/**
 * Fetches Kubernetes object lists through one shared API client and merges them into a ParamPack.
 * Each list type goes under its own key, e.g. "pvc", "job" or "clusterRole".
 */
public class KubernetesAPIHelper extends Thread {
	/**
	 * This client is shared by every API wrapper built in this class. It must be set before any
	 * populate or fetch method runs.
	 */
	private ApiClient globalClient;
	/**
	 * Gathers cluster roles across all pages into one list under "clusterRole". The selectors are
	 * passed to the server unchanged, and null means no filter.
	 */
	private MapValue getAllClusterRoles(String fieldSelector, String labelSelector) {
		try {
			ListValue items = new ListValue();

			String _continue = null;
			do {
				ApiResponse<byte[]> resp = getClusterRoleAPI(_continue, fieldSelector, labelSelector);
				try {
					String encoding = "utf8";
					List<String> contentTypes = resp.getHeaders().get("Content-Type");
					// The default is utf8. Every Content-Type value is scanned, and the last one
					// whose second ';' part has the exact key "charset" sets the encoding.
					for (String contentType : contentTypes) {
						String[] tokens = StringUtil.split(contentType, ";");
						if (tokens.length > 1) {
							String[] encodingTokens = StringUtil.split(tokens[1], "=");
							if (encodingTokens.length == 2 && encodingTokens[0].toLowerCase().equals("charset")) {
								encoding = encodingTokens[1];
							}
						}
					}

					// If the charset name is not one Java knows, an UnsupportedEncodingException
					// is caught below. That page's items are then dropped, and its continue token
					// is never read.
					JSONObject jsonResp = new JSONObject(new String(resp.getData(), encoding));
					// A page without an "items" list adds nothing but still lets pagination
					// continue.
					ListValue itemsThistime = toMap(jsonResp).getList("items");
					if (itemsThistime != null) {
						items.addAll(itemsThistime);
					}

					if (jsonResp.has("metadata")) {
						JSONObject metadata = jsonResp.getJSONObject("metadata");
						if (metadata.has("continue")) {
							// The continue token from the server is sent back on the next request.
							// An empty or missing token ends the do-while loop.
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

	/**
	 * Lists one page of cluster roles. A null token asks for the first page.
	 */
	private ApiResponse<byte[]> getClusterRoleAPI(String _continue, String fieldSelector, String labelSelector)
			throws ApiException {
		RbacAuthorizationV1Api api = new RbacAuthorizationV1Api(globalClient);
		Call call = api.listClusterRoleCall(null, null, _continue, fieldSelector, labelSelector, null, null, null, null,
				null, null);
		// The body is requested as raw bytes so the charset can be taken from the response header
		// instead of a fixed decoding.
		ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {
		}.getType());
		return resp;
	}

	/**
	 * Runs one full paged query per namespace selector, with the same label selector each time.
	 * Each result is merged into the pack through populateAllKeys.
	 */
	public void populateClusterRoleBinding(ParamPack p) {
		for (String fieldSelector : getNamespaceSelector(p)) {
			populateAllKeys(p, getAllClusterRoleBindings(fieldSelector, getLabelSelector(p)));	
		}
	}

	/**
	 * Lists one page of cluster role bindings. A null token asks for the first page.
	 */
	private ApiResponse<byte[]> getClusterRoleBindingAPI(String _continue, String fieldSelector, String labelSelector)
			throws ApiException {
		ApiResponse<byte[]> resp = null;
		RbacAuthorizationV1Api api = new RbacAuthorizationV1Api(globalClient);
		Call call = api.listClusterRoleBindingCall(null, null, _continue, fieldSelector, labelSelector, null, null, null,
				null, null, null);
		resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {
		}.getType());
		return resp;
	}

	/**
	 * Gathers cluster role bindings across all pages under "clusterRoleBinding". On an API error
	 * it returns an empty map.
	 */
	private MapValue getAllClusterRoleBindings(String fieldSelector, String labelSelector) {
		try {
			ListValue items = new ListValue();

			String _continue = null;
			do {
				ApiResponse<byte[]> resp = getClusterRoleBindingAPI(_continue, fieldSelector, labelSelector);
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
	
	public void populatePVC(ParamPack p) {
		for (String fieldSelector : getNamespaceSelector(p)) {
			populateAllKeys(p, getAllPersistentVolumeClaims(fieldSelector, getLabelSelector(p)));
		}		
	}

	/**
	 * Lists claims in all namespaces, so any narrowing to a namespace comes only from the field
	 * selector.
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
			// The key is "pvc" in lower case. Consumers of the pack read it by this name.
			ret.put("pvc", items);
			return ret;
		} catch (ApiException e) {
			ExceptionUtil.printStack(e);
			return new MapValue();
		}
	}


	/**
	 * The "cmd" parameter holds the name of the custom resource definition whose objects are
	 * listed.
	 */
	public void populateCustomResource(ParamPack p) {
		String crdName = p.getText("cmd");
		for (String fieldSelector : getNamespaceSelector(p)) {
			populateAllKeys(p, getCustomResource(crdName, fieldSelector,
					getLabelSelector(p)));
		}
	}

	public void populateCustomResourceDefinition(ParamPack p) {
		for (String fieldSelector : getNamespaceSelector(p)) {
			populateAllKeys(p, getCustomResourceDefinition(fieldSelector,
					getLabelSelector(p)));
		}
	}


	public void populateJOB(ParamPack p) {
		for (String fieldSelector : getNamespaceSelector(p)) {
			populateAllKeys(p, getAllJobs(fieldSelector, getLabelSelector(p)));
		}		
	}

	/**
	 * Resolves the definition name to group, version and plural, then pages through the matching
	 * cluster-wide custom objects.
	 */
	private MapValue getCustomResource(String crdName, String fieldSelector, String labelSelector) {
		// Every call loads all custom resource definitions again just to resolve this one name.
		StringKeyLinkedMap<V1CustomResourceDefinition> crdMap = getAllCustomResourceDefinition();
		Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<V1CustomResourceDefinition>> entries = crdMap.entries();
		String group = null;
		String version = null;
		String plural = null;
		while (entries.hasMoreElements()) {
			StringKeyLinkedMap.StringKeyLinkedEntry<V1CustomResourceDefinition> entry = entries.nextElement();
			V1CustomResourceDefinition crd = entry.getValue();
			// The loop does not stop at the first match. If several entries share the name, the
			// last one in map order supplies group, version and plural.
			if (crdName.equals(crd.getMetadata().getName()) ) {
				group = crd.getSpec().getGroup();
				// Only the first entry in the spec's version list is used, whatever other versions
				// the definition serves.
				version = crd.getSpec().getVersions().get(0).getName();
				plural = crd.getSpec().getNames().getPlural();
			}
		}

		// An unknown definition name, or one lacking any of the three parts, yields an empty map
		// and no list request is made.
		if (group == null || version == null || plural == null) {
			return new MapValue();
		}

		CustomObjectsApi customObjectsApi = new CustomObjectsApi(globalClient);

		// The page size comes from configuration and applies only to custom objects. The other
		// lists here pass no limit, so the server picks their page size.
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
			// The result key is the definition name itself, so it varies with the request.
			ret.put(crdName, items);
			return ret;
		} catch (Exception e) {
			ExceptionUtil.printStack(e);
			return new MapValue();
		}
	}

	/**
	 * Lists the definitions themselves as raw JSON, which is separate from the typed map used to
	 * resolve custom resources.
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
			// This key starts with a capital letter, unlike the other keys in this class.
			ret.put("CustomResourceDefinition", items);
			return ret;
		} catch (ApiException e) {
			 ExceptionUtil.printStack(e);
			return new MapValue();
		}
	}

	/**
	 * Jobs are listed for all namespaces and collected under "job".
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

	public void populateCronJob(ParamPack p) {
		for (String fieldSelector : getNamespaceSelector(p)) {
			populateAllKeys(p, getAllCronJobs(fieldSelector, getLabelSelector(p)));
		}		
	}

	/**
	 * Cron jobs come from the same batch API as jobs but go under the separate key "cronJob".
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

	public void populateStatefulSet(ParamPack p) {
		for (String fieldSelector : getNamespaceSelector(p)) {
			populateAllKeys(p, getAllStatefulSet(fieldSelector, getLabelSelector(p)));
		}		
	}

	/**
	 * Stateful sets are collected under "statefulSet". Decode errors here go to the stack printer
	 * rather than the agent logger.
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
		} catch (ApiException e1) {
			ExceptionUtil.printStack(e1);
			return new MapValue();
		}
	}

	public void populateServiceAccount(ParamPack p) {
		for (String fieldSelector : getNamespaceSelector(p)) {
			populateAllKeys(p, getAllServiceAccount(fieldSelector, getLabelSelector(p)));
		}		
	}

	/**
	 * Service accounts are listed across all namespaces and collected under "serviceAccount".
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
	 * Runs one query per namespace selector, with the same label selector each time, as the other
	 * populate methods do.
	 */
	public void populateConfigMap(ParamPack p) {
		for (String fieldSelector : getNamespaceSelector(p)) {
			populateAllKeys(p, getAllConfigMap(fieldSelector, getLabelSelector(p)));
		} 
	}

}
