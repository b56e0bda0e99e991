/*
 * Runs on a fixed period in one daemon thread and builds a list of TagCountPacks, one for each
 * container of each pod known to KubernetesAPIHelper. The tags cover pod, namespace, image, owner
 * and runtime container id. getInstance starts the thread on first use. run waits for
 * configuration, aligns its first pass to a count_interval boundary, then rebuilds the list each
 * cycle. Each cycle makes a new list and points the field at it, so getContainerMetaTagCountPacks
 * returns whichever whole list was stored last.
 */
package valvadex.agent.processor;

import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1ContainerStatus;
import io.kubernetes.client.openapi.models.V1OwnerReference;
import io.kubernetes.client.openapi.models.V1Pod;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.ThreadUtil;

public class ProcessorMeta extends Thread {

    private static ProcessorMeta instance;
    private final SecurityMaster secu = SecurityMaster.getInstance();
    private static final String KUBERNETES_CONTAINER_META_TEXT = "kubeContainerMeta";
    
    // Container metadata tag count packs
    private List<TagCountPack> containerMetaTagCountPacks = new ArrayList<>();

    private ProcessorMeta() {
    }

    /**
     * Synchronized so only one collector thread is created and started, under the name
     * kubeContainerMeta.
     */
    public static synchronized ProcessorMeta getInstance() {
        if (instance == null) {
            instance = new ProcessorMeta();
            instance.setName(KUBERNETES_CONTAINER_META_TEXT);
            instance.setDaemon(true);
            instance.start();
        }
        return instance;
    }
    
    public List<TagCountPack> getContainerMetaTagCountPacks() {
        return containerMetaTagCountPacks;
    }

    public void setContainerMetaTagCountPacks(List<TagCountPack> containerMetaTagCountPacks) {
        this.containerMetaTagCountPacks = containerMetaTagCountPacks;
    }

    public void run() {
        Configure conf = Configure.getInstance();
        // Blocks until configuration is loaded, since the intervals below come from it.
        conf.waitForInit();

        // count_interval is divided by 1000 because sleepx works in whole seconds.
        sleepx(conf.count_interval / 1000);
        // The pause between cycles is twice collect_workload_interval, in the units
        // ThreadUtil.sleep takes.
        int interval = conf.collect_workload_interval * 2;

        while (true) {
            try {
                Logger.println("ProcessorMeta", "Starting container metadata collection at " + System.currentTimeMillis());
                // Taken once per cycle, so every pack built in a cycle carries the same time.
                long time = System.currentTimeMillis();
                
                processContainerMeta(time);

                ThreadUtil.sleep(interval);

            } catch (Exception e) {
                // Logging and looping again keeps the collector thread alive after an error.
                Logger.println("ProcessorMeta", 
                    "Error processing container metadata: " + e.getMessage());
            }
        }
    }

    /**
     * After a fixed two-second pause, polls every 200 ms until the epoch second is a multiple of
     * interval; e.g. with interval 5 at second 1003, 1003/5*5 is 1000, so it waits until second
     * 1005.
     */
    private void sleepx(int interval) {
        ThreadUtil.sleep(2000);
        while (true) {
            long time = System.currentTimeMillis() / 1000;
            if (time == time / interval * interval)
                return;
            ThreadUtil.sleep(200);
        }
    }

    private void processContainerMeta(long time) {
        // A fresh list each cycle. It is stored at the end even if the scan fails partway, so that
        // cycle publishes only the packs built before the error, possibly none.
        List<TagCountPack> packs = new ArrayList<>();
        
        Logger.println("ProcessorMeta", "Processing container metadata at " + time);
        
        try {
            StringKeyLinkedMap<V1Pod> allPods = KubernetesAPIHelper.getInstance().getAllPod();
            
            Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<V1Pod>> podEntries = allPods.entries();
            
            Logger.println("ProcessorMeta", "Found " + allPods.size() + " pods in the cache");
            
            while (podEntries.hasMoreElements()) {
                StringKeyLinkedMap.StringKeyLinkedEntry<V1Pod> podEntry = podEntries.nextElement();
                V1Pod pod = podEntry.getValue();
                
                // Pods without metadata are skipped because every tag below is taken from it.
                if (pod == null || pod.getMetadata() == null) continue;
                
                // Get pod metadata using getters
                String podName = pod.getMetadata().getName();
                String podUid = pod.getMetadata().getUid();
                String namespace = pod.getMetadata().getNamespace();
                String ownerName = null;
                String ownerUid = null;
                String ownerKind = null;
                
                // Get owner references (ReplicaSet, Deployment, etc)
                if (pod.getMetadata().getOwnerReferences() != null && 
                    !pod.getMetadata().getOwnerReferences().isEmpty()) {
                    
                    // When a pod has several owner references, only the first one is used.
                    V1OwnerReference owner = pod.getMetadata().getOwnerReferences().get(0);
                    ownerName = owner.getName();
                    ownerUid = owner.getUid();
                    ownerKind = owner.getKind();
                }
                
                // Process all containers in the pod
                if (pod.getSpec() != null && pod.getSpec().getContainers() != null) {
                    for (V1Container container : pod.getSpec().getContainers()) {
                        String containerName = container.getName();
                        String image = container.getImage();
                        String containerId = null;
                        
                        // Find container ID from container status
                        if (pod.getStatus() != null && pod.getStatus().getContainerStatuses() != null) {
                            // Matches the status by container name; if none matches or statuses
                            // are absent, containerId stays null and its tag is left out.
                            for (V1ContainerStatus status : pod.getStatus().getContainerStatuses()) {
                                if (containerName.equals(status.getName())) {
                                    containerId = parseContainerId(status.getContainerID());
                                    break;
                                }
                            }
                        }
                        
                        // Create TagCountPack
                        TagCountPack pack = new TagCountPack();
                        // category, time, pcode and oid are the same for every pack in a cycle.
                        pack.category = "kube_container_meta";
                        pack.time = time;
                        pack.pcode = secu.PCODE;
                        pack.oid = secu.OID;
                        
                        // Add tags
                        if (containerId != null) {
                            pack.putTag("containerId", containerId);
                        }
                        // These four tags are always set, while image and the owner fields are
                        // added only when non-null.
                        pack.putTag("containerName", containerName);
                        pack.putTag("podName", podName);
                        pack.putTag("podUid", podUid);
                        pack.putTag("namespace", namespace);
                        
                        if (image != null) {
                            pack.putTag("image", image);
                        }
                        
                        if (ownerName != null) {
                            pack.putTag("ownerName", ownerName);
                        }
                        
                        if (ownerUid != null) {
                            pack.putTag("ownerUid", ownerUid);
                        }
                        
                        if (ownerKind != null) {
                            pack.putTag("ownerKind", ownerKind);
                        }
                        
                        packs.add(pack);
                    }
                }
            }
            
            Logger.println("ProcessorMeta", "Processed " + packs.size() + " container metadata entries");
            
        } catch (Exception e) {
            Logger.println("ProcessorMeta", 
                "Error processing container metadata: " + e.getMessage());
        }
        
        // Store the container metadata packs
        setContainerMetaTagCountPacks(packs);
    }
    
    // Strips the runtime prefix such as "docker://" from a container id
    private static String parseContainerId(String id) {
        if (id != null && id.contains("://")) {
            return id.substring(id.indexOf("://") + 3);
        }
        return id;
    }
}
