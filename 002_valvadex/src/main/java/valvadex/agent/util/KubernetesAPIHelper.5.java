package valvadex.agent.util;
import com.google.gson.reflect.TypeToken;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.ApiResponse;
import io.kubernetes.client.openapi.apis.AppsV1Api;
import io.kubernetes.client.openapi.apis.BatchV1Api;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.apis.NetworkingV1Api;

import okhttp3.Call;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.lang.value.MapValue;
import valvadex.org.json.JSONException;
import valvadex.util.StringEnumer;
import valvadex.util.ThreadUtil;

/*
 * Per-resource senders that list Kubernetes objects across all namespaces and
 * within selected namespaces, page by page, and hand their manifests on.
 */
public class KubernetesAPIHelper extends Thread {
    private ApiClient globalClient;

    /* =========================================================
     * Cron Jobs
     * ========================================================= */

    private void sendNsProjectCronJobManifest(MapValue namespaceLookup) throws ApiException {
        // With no selected namespaces nothing is requested. An ApiException from any request is
        // not caught here and ends the whole pass.
        if(namespaceLookup.isEmpty()) return;

        BatchV1Api api = new BatchV1Api(globalClient);
        // This sets the page size for every list call in this method. The server may return fewer
        // items per page than the limit.
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
        String _continue = null;

        // Namespaces are visited in the key order of the lookup map, and each namespace is paged
        // to completion before the next one starts.
        StringEnumer nsEnum = namespaceLookup.keys();
        while (nsEnum.hasMoreElements()) {
            String namespace = nsEnum.nextString();
            while (true) {
                // The continue token from the previous request is passed back so the server
                // resumes the list where the last page ended. A null token asks for the first
                // page.
                Call nsCall = api.listNamespacedCronJobCall(namespace, null, null, _continue, null, null,
                        limit, null, null, null, null, null);
                // The body is fetched as raw bytes rather than a typed model, so the manifest JSON
                // is handed on as the server sent it.
                ApiResponse<byte[]> resp = api.getApiClient().execute(nsCall, new TypeToken<byte[]>() {}.getType());
                try {
                    // The helper returns the next continue token, or null once the server reports
                    // no further pages. That null is the only way out of this inner loop.
                    _continue = sendNsProjectObjectManifestResponse(resp, "CronJob", namespace);
                    if (_continue == null) {
                        break;
                    }
                } catch (JSONException e) {
                    Logger.println("KubernetesAPIHelper", e);
                } finally {
                    // The pause runs after every page, including the last one and one that failed
                    // to parse. With a 3000 ms pause, a namespace holding 250 objects at a limit
                    // of 100 takes three pages and at least 9 seconds.
                    ThreadUtil.sleep(3000);
                }
            }
            Logger.println("KubernetesAPIHelper", "sendNsProjectPodListManifest finish");
        }
    }

    /* =========================================================
     * Daemon Sets
     * ========================================================= */

    public void sendDaemonSetManifest(MapValue namespaceLookup) {
        try {
            // The cluster-wide pass runs first and the per-namespace pass second. An ApiException
            // in the first pass means the second never runs.
            sendAllNamespaceDsListManifest();
            sendNsProjectDsListManifest(namespaceLookup);
        } catch (ApiException e) {
            // The ApiException is wrapped as an unchecked exception, so the caller gets no return
            // value to check and must catch RuntimeException if it wants to keep going.
            throw new RuntimeException(e);
        }
    }

    /**
     * Lists DaemonSets across every namespace in a single paged stream and sends each page through
     * sendObjectManifestResponse.
     */
    private void sendAllNamespaceDsListManifest() throws ApiException {
        AppsV1Api api = new AppsV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
        String _continue = null;
        while (true) {
            Call call = api.listDaemonSetForAllNamespacesCall(null, _continue, null, null, limit,
                    null, null, null, null, null, null);
            ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {}.getType());
            try {
                // A null token means the last page has been sent, so the loop stops.
                _continue = sendObjectManifestResponse(resp, "DaemonSet");
                if (_continue == null) {
                    break;
                }
            } catch (JSONException e) {
                Logger.println("KubernetesAPIHelper", e);
            } finally {
                // This pause also runs after a page whose JSON could not be parsed, so failed
                // pages are retried at the same 3000 ms pace.
                ThreadUtil.sleep(3000);
            }
        }

        Logger.println("KubernetesAPIHelper", "sendAllNamespaceDsListMeta finish");
    }

    /**
     * Lists DaemonSets one selected namespace at a time and tags each page with its namespace when
     * sending it on.
     */
    private void sendNsProjectDsListManifest(MapValue namespaceLookup) throws ApiException {
        if(namespaceLookup.isEmpty()) return;

        AppsV1Api api = new AppsV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
        String _continue = null;

        StringEnumer nsEnum = namespaceLookup.keys();
        while (nsEnum.hasMoreElements()) {
            String namespace = nsEnum.nextString();
            while (true) {
                Call call = api.listNamespacedDaemonSetCall(namespace, null, null, _continue, null,
                        null, limit, null, null, null, null, null);
                ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {}.getType());
                try {
                    _continue = sendNsProjectObjectManifestResponse(resp, "DaemonSet", namespace);
                    if (_continue == null) {
                        break;
                    }
                } catch (JSONException e) {
                    Logger.println("KubernetesAPIHelper", e);
                } finally {
                    ThreadUtil.sleep(3000);
                }
            }
        }
        Logger.println("KubernetesAPIHelper", "sendNsProjectDsListMeta finish");
    }

    /* =========================================================
     * Deployment
     * ========================================================= */

    public void sendDeploymentManifest(MapValue namespaceLookup) {
        try {
            // The cluster-wide pass always runs in full before any per-namespace pass, so objects
            // in selected namespaces are sent once in each pass.
            sendAllNamespaceDeployListManifest();
            sendNsProjectDeployListManifest(namespaceLookup);
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Pages through Deployments in all namespaces with the configured page limit. It returns only
     * after the server stops giving a continue token.
     */
    private void sendAllNamespaceDeployListManifest() throws ApiException {
        AppsV1Api api = new AppsV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
        String _continue = null;
        while (true) {
            Call call = api.listDeploymentForAllNamespacesCall(null, _continue, null, null,
                    limit, null, null, null, null, null, null);
            ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {}.getType());

            try {
                _continue = sendObjectManifestResponse(resp, "Deployment");
                if (_continue == null) {
                    break;
                }
            } catch (JSONException e) {
                Logger.println("KubernetesAPIHelper", e);
            } finally {
                ThreadUtil.sleep(3000);
            }
        }
        Logger.println("KubernetesAPIHelper", "sendAllNamespaceDeployListMeta finish");
    }

    /**
     * Sends Deployments for each namespace key in the lookup. Nothing is requested when the lookup
     * is empty.
     */
    private void sendNsProjectDeployListManifest(MapValue namespaceLookup) throws ApiException {
        if(namespaceLookup.isEmpty()) return;

        AppsV1Api api = new AppsV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
        String _continue = null;

        StringEnumer nsEnum = namespaceLookup.keys();
        while (nsEnum.hasMoreElements()) {
            String namespace = nsEnum.nextString();
            while (true) {
                Call call = api.listNamespacedDeploymentCall(namespace, null, null, _continue,
                        null, null, limit, null, null, null, null, null);
                ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {}.getType());
                try {
                    _continue = sendNsProjectObjectManifestResponse(resp, "Deployment", namespace);
                    if (_continue == null) {
                        break;
                    }
                } catch (JSONException e) {
                    Logger.println("KubernetesAPIHelper", e);
                } finally {
                    ThreadUtil.sleep(3000);
                }
            }
        }
        Logger.println("KubernetesAPIHelper", "sendNsProjectDeployListMeta finish");
    }

    /* =========================================================
     * Jobs
     * ========================================================= */

    public void sendJobManifest(MapValue namespaceLookup) {
        try {
            // Jobs follow the same two-pass order as the other resources: cluster-wide first, then
            // the selected namespaces.
            sendAllNamespaceJobListManifest();
            sendNsProjectJobListManifest(namespaceLookup);
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Jobs are listed through the batch API group. Pages are requested until the server returns no
     * continue token.
     */
    private void sendAllNamespaceJobListManifest() throws ApiException {
        BatchV1Api api = new BatchV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
        String _continue = null;
        while (true) {
            Call call = api.listJobForAllNamespacesCall(null, _continue, null, null, limit,
                    null, null, null, null, null, null);
            ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {}.getType());
            try {
                _continue = sendObjectManifestResponse(resp, "Job");
                if (_continue == null) {
                    break;
                }
            } catch (JSONException e) {
                Logger.println("KubernetesAPIHelper", e);
            } finally {
                ThreadUtil.sleep(3000);
            }
        }
        Logger.println("KubernetesAPIHelper", "sendAllNamespaceJobListMeta finish");
    }

    /**
     * Sends each selected namespace's Job pages under that namespace. Each request waits 3000 ms
     * after it, whatever its outcome.
     */
    private void sendNsProjectJobListManifest(MapValue namespaceLookup) throws ApiException {
        if(namespaceLookup.isEmpty()) return;

        BatchV1Api api = new BatchV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
        String _continue = null;

        StringEnumer nsEnum = namespaceLookup.keys();
        while (nsEnum.hasMoreElements()) {
            String namespace = nsEnum.nextString();
            while (true) {
                Call call = api.listNamespacedJobCall(namespace, null, null, _continue, null, null,
                        limit, null, null, null, null, null);
                ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {}.getType());
                try {
                    _continue = sendNsProjectObjectManifestResponse(resp, "Job", namespace);
                    if (_continue == null) {
                        break;
                    }
                } catch (JSONException e) {
                    Logger.println("KubernetesAPIHelper", e);
                } finally {
                    ThreadUtil.sleep(3000);
                }
            }
        }
        Logger.println("KubernetesAPIHelper", "sendNsProjectJobListMeta finish");
    }

    /* =========================================================
     * StatefulSet
     * ========================================================= */

    public void sendStatefulSetManifest(MapValue namespaceLookup) {
        try {
            sendAllNamespaceStatefulSetManifest();
            sendNsProjectStatefulSetManifest(namespaceLookup);
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lists StatefulSets across every namespace through the apps API group, one page per request.
     */
    private void sendAllNamespaceStatefulSetManifest() throws ApiException {
        AppsV1Api api = new AppsV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
        String _continue = null;

        while (true) {
            Call call = api.listStatefulSetForAllNamespacesCall(null, _continue, null, null,
                    limit, null, null, null, null, null, null);
            ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {}.getType());
            try {
                _continue = sendObjectManifestResponse(resp, "StatefulSet");
                if (_continue == null) {
                    break;
                }
            } catch (JSONException e) {
                Logger.println("KubernetesAPIHelper", e);
            } finally {
                ThreadUtil.sleep(3000);
            }
        }

        Logger.println("KubernetesAPIHelper", "sendAllNamespaceStatefulSetManifest finish");
    }

    /**
     * Sends StatefulSets one namespace at a time, in the key order of the lookup.
     */
    private void sendNsProjectStatefulSetManifest(MapValue namespaceLookup) throws ApiException {
        if(namespaceLookup.isEmpty()) return;

        AppsV1Api api = new AppsV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
        String _continue = null;

        StringEnumer nsEnum = namespaceLookup.keys();
        while (nsEnum.hasMoreElements()) {
            String namespace = nsEnum.nextString();

            while (true) {
                Call call = api.listNamespacedStatefulSetCall(namespace, null, null, _continue, null,
                        null, limit, null, null, null, null, null);
                ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {}.getType());
                try {
                    _continue = sendNsProjectObjectManifestResponse(resp, "StatefulSet", namespace);
                    if (_continue == null) {
                        break;
                    }
                } catch (JSONException e) {
                    Logger.println("KubernetesAPIHelper", e);
                } finally {
                    ThreadUtil.sleep(3000);
                }
            }
        }
        Logger.println("KubernetesAPIHelper", "sendNsProjectStatefulSetManifest finish");
    }

    /* =========================================================
     * Ingress
     * ========================================================= */

    public void sendIngressManifest(MapValue namespaceLookup) {
        try {
            sendAllNamespaceIngressManifest();
            sendNsProjectIngressManifest(namespaceLookup);
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Ingresses come from the networking API group. Pagination works the same way as for the other
     * resources.
     */
    private void sendAllNamespaceIngressManifest() throws ApiException {

        NetworkingV1Api api = new NetworkingV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
        String _continue = null;
        while (true) {
            Call call = api.listIngressForAllNamespacesCall(null, _continue, null, null,
                    limit, null, null, null, null, null, null);
            ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {}.getType());
            try {
                _continue = sendObjectManifestResponse(resp, "Ingress");
                if (_continue == null) {
                    break;
                }
            } catch (JSONException e) {
                Logger.println("KubernetesAPIHelper", e);
            } finally {
                ThreadUtil.sleep(3000);
            }
        }
        Logger.println("KubernetesAPIHelper", "sendAllNamespaceIngressManifest finish");
    }

    /**
     * Sends Ingress pages per selected namespace. An empty lookup ends the method before any
     * request is made.
     */
    private void sendNsProjectIngressManifest(MapValue namespaceLookup) throws ApiException {
        if(namespaceLookup.isEmpty()) return;

        NetworkingV1Api api = new NetworkingV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
        String _continue = null;

        StringEnumer nsEnum = namespaceLookup.keys();
        while (nsEnum.hasMoreElements()) {
            String namespace = nsEnum.nextString();

            while (true) {
                Call call = api.listNamespacedIngressCall(namespace, null, null, _continue, null,
                        null, limit, null, null, null, null, null);
                ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {}.getType());
                try {
                    _continue = sendNsProjectObjectManifestResponse(resp, "Ingress", namespace);
                    if (_continue == null) {
                        break;
                    }
                } catch (JSONException e) {
                    Logger.println("KubernetesAPIHelper", e);
                } finally {
                    ThreadUtil.sleep(3000);
                }
            }
        }
        Logger.println("KubernetesAPIHelper", "sendNsProjectIngressManifest finish");
    }

    /* =========================================================
     * Service
     * ========================================================= */

    public void sendServicesManifest(MapValue namespaceLookup) {
        try {
            sendAllNamespaceServiceManifest();
            sendNsProjectServiceManifest(namespaceLookup);
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lists Services in every namespace and sends them page by page through
     * sendObjectManifestResponse.
     */
    private void sendAllNamespaceServiceManifest() throws ApiException {
        CoreV1Api api = new CoreV1Api();
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
        String _continue = null;
        while (true) {
            Call call = api.listServiceForAllNamespacesCall(null, _continue, null, null,
                    limit, null, null, null, null, null, null);
            ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {}.getType());
            try {
                _continue = sendObjectManifestResponse(resp, "Service");
                if (_continue == null) {
                    break;
                }
            } catch (JSONException e) {
                Logger.println("KubernetesAPIHelper", e);
            } finally {
                ThreadUtil.sleep(3000);
            }
        }
        Logger.println("KubernetesAPIHelper", "sendAllNamespaceServiceManifest finish");
    }

    /**
     * Sends Service pages per selected namespace, tagging each page with its namespace.
     */
    private void sendNsProjectServiceManifest(MapValue namespaceLookup) throws ApiException {
        if (namespaceLookup.isEmpty()) return;

        CoreV1Api api = new CoreV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
        String _continue = null;

        StringEnumer nsEnum = namespaceLookup.keys();
        while (nsEnum.hasMoreElements()) {
            String namespace = nsEnum.nextString();

            while (true) {
                Call call = api.listNamespacedServiceCall(namespace, null, null, _continue, null,
                        null, limit, null, null, null, null, null);
                ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {}.getType());
                try {
                    _continue = sendNsProjectObjectManifestResponse(resp, "Service", namespace);
                    if (_continue == null) {
                        break;
                    }
                } catch (JSONException e) {
                    Logger.println("KubernetesAPIHelper", e);
                } finally {
                    ThreadUtil.sleep(3000);
                }
            }
        }
        Logger.println("KubernetesAPIHelper", "sendNsProjectServiceManifest finish");
    }

     /* =========================================================
      * ConfigMap
      * ========================================================= */

     public void sendConfigMapManifest(MapValue namespaceLookup) {
         try {
             sendAllNamespaceConfigMapManifest();
             sendNsProjectConfigMapManifest(namespaceLookup);
         } catch (ApiException e) {
             throw new RuntimeException(e);
         }
     }

     /**
      * Lists ConfigMaps in every namespace. Every page is followed by a 3000 ms pause.
      */
     private void sendAllNamespaceConfigMapManifest() throws ApiException {
        CoreV1Api api = new CoreV1Api(globalClient);
        Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
        String _continue = null;
        while (true) {
            Call call = api.listConfigMapForAllNamespacesCall(null, _continue, null, null, limit,
                    null, null, null, null, null, null);
            ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {}.getType());
            try {
                _continue = sendObjectManifestResponse(resp, "ConfigMap");
                if (_continue == null) {
                    break;
                }
            } catch (JSONException e) {
                Logger.println("KubernetesAPIHelper", e);
            } finally {
                ThreadUtil.sleep(3000);
            }
        }
        Logger.println("KubernetesAPIHelper", "sendAllNamespaceConfigMapManifest finish");
    }

     /**
      * Sends ConfigMap pages for each namespace key. An ApiException propagates to
      * sendConfigMapManifest, which wraps it.
      */
     private void sendNsProjectConfigMapManifest(MapValue namespaceLookup) throws ApiException {
         if (namespaceLookup.isEmpty()) return;

         CoreV1Api api = new CoreV1Api(globalClient);
         Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
         String _continue = null;

         StringEnumer nsEnum = namespaceLookup.keys();
         while (nsEnum.hasMoreElements()) {
             String namespace = nsEnum.nextString();
             while (true) {
                 Call call = api.listNamespacedConfigMapCall(namespace, null, null, _continue, null,
                         null, limit, null, null, null, null, null);
                 ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {}.getType());
                 try {
                     _continue = sendNsProjectObjectManifestResponse(resp, "ConfigMap", namespace);
                     if (_continue == null) {
                         break;
                     }
                 } catch (JSONException e) {
                     Logger.println("KubernetesAPIHelper", e);
                 } finally {
                     ThreadUtil.sleep(3000);
                 }
             }
         }
         Logger.println("KubernetesAPIHelper", "sendNsProjectConfigMapManifest finish");
     }

      /* =========================================================
       * PersistentVolume
       * ========================================================= */

      public void sendPersistentVolumeManifest(MapValue namespaceLookup) {
          try {
              // There is only one pass here: PersistentVolumes have no namespaced list call, so
              // the per-namespace sending happens inside the same loop.
              sendAllPersistentVolumeManifest(namespaceLookup);
          } catch (ApiException e) {
              throw new RuntimeException(e);
          }
      }

      /**
       * Takes the lookup so that each page of cluster-scoped volumes can also be sent under every
       * selected namespace.
       */
      private void sendAllPersistentVolumeManifest(MapValue namespaceLookup) throws ApiException {
      CoreV1Api api = new CoreV1Api(globalClient);
      Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
      String _continue = null;
      while (true) {
          // The cluster-scoped list takes no namespace argument. Its continue token comes in a
          // different position from the ForAllNamespaces calls.
          Call call = api.listPersistentVolumeCall(null, null, _continue, null, null, limit,null, null, null, null, null);
          ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {}.getType());
          try {
               // The token is stored before the per-namespace sends run, so a JSONException from
               // those sends still leaves the next page's token in place.
               _continue = sendObjectManifestResponse(resp, "PersistentVolume");
               // PersistentVolumes are cluster-scoped; the same page is also sent for each selected namespace
               if (!namespaceLookup.isEmpty()) {
                   StringEnumer nsEnum = namespaceLookup.keys();
                   while (nsEnum.hasMoreElements()) {
                          String namespace = nsEnum.nextString();
                          // Whatever token this call returns is discarded; paging follows only the
                          // cluster-wide result. With three namespaces, each page is sent four
                          // times.
                          sendNsProjectObjectManifestResponse(resp, "PersistentVolume", namespace);
                   }
               }
               if (_continue == null) {
                   break;
               }
           } catch (JSONException e) {
               Logger.println("KubernetesAPIHelper", e);
           } finally {
               ThreadUtil.sleep(3000);
           }
        }
      Logger.println("KubernetesAPIHelper", "sendAllPersistentVolumeManifest finish");
}

      /* =========================================================
       * PersistentVolumeClaim
       * ========================================================= */

       public void sendPersistentVolumeClaimManifest(MapValue namespaceLookup) {
           try {
               // The cluster-wide claims pass runs first; an ApiException there skips the
               // per-namespace pass.
               sendAllNamespacePersistentVolumeClaimManifest();
               sendNsProjectPersistentVolumeClaimManifest(namespaceLookup);
           } catch (ApiException e) {
               throw new RuntimeException(e);
           }
       }

       /**
        * Lists PersistentVolumeClaims in all namespaces, page by page, until no continue token is
        * returned.
        */
       private void sendAllNamespacePersistentVolumeClaimManifest() throws ApiException {
           CoreV1Api api = new CoreV1Api(globalClient);

           Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
           String _continue = null;
           while (true) {
               Call call = api.listPersistentVolumeClaimForAllNamespacesCall(null, _continue, null, null, limit,
                       null, null, null, null, null, null);
               ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {}.getType());
               try {
                   _continue = sendObjectManifestResponse(resp, "PersistentVolumeClaim");
                   if (_continue == null) {
                       break;
                   }
               } catch (JSONException e) {
                   Logger.println("KubernetesAPIHelper", e);
               } finally {
                   ThreadUtil.sleep(3000);
               }
           }
           Logger.println("KubernetesAPIHelper", "sendAllNamespacePersistentVolumeClaimManifest finish");
       }

   /**
    * Sends claim pages under each selected namespace. The work is skipped entirely when the lookup
    * is empty.
    */
   private void sendNsProjectPersistentVolumeClaimManifest(MapValue namespaceLookup) throws ApiException {
       if (namespaceLookup.isEmpty()) return;

       CoreV1Api api = new CoreV1Api(globalClient);
       Integer limit = Configure.getInstance().store_k8s_object_manifest_max_fetch_limit;
       String _continue = null;

       StringEnumer nsEnum = namespaceLookup.keys();
       while (nsEnum.hasMoreElements()) {
           String namespace = nsEnum.nextString();
           while (true) {
               Call call = api.listNamespacedPersistentVolumeClaimCall(namespace, null, null,
                       _continue, null, null, limit, null, null, null, null, null);
               ApiResponse<byte[]> resp = api.getApiClient().execute(call, new TypeToken<byte[]>() {}.getType());
               try {
                   _continue = sendNsProjectObjectManifestResponse(resp, "PersistentVolumeClaim", namespace);
                   if (_continue == null) {
                       break;
                   }
               } catch (JSONException e) {
                   Logger.println("KubernetesAPIHelper", e);
               } finally {
                   ThreadUtil.sleep(3000);
               }
           }
       }
       Logger.println("KubernetesAPIHelper", "sendNsProjectPersistentVolumeClaimManifest finish");
}

       /* =========================================================
        * StorageClass
        * ========================================================= */

       public void sendStorageClassManifest(MapValue namespaceLookup) {
           try {
               // The lookup is passed to a single call, the same way as for PersistentVolumes,
               // rather than split into two passes.
               sendAllNamespaceStorageClassManifest(namespaceLookup);
           } catch (ApiException e) {
               throw new RuntimeException(e);
           }
       }

}
