/*
 * Builds one tag-count pack for each container-volume mapping held by the pod volume mapper, then
 * routes each pack to the project of its namespace. The sender's own daemon thread drives the
 * cycle. It waits until the helper reports the pod listing finished and the volume-detail config
 * is on. It then builds the packs with initializePacks, stamps and sends them with send, and
 * sleeps for the configured interval.
 */
package valvadex.agent.sender.tagcount;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.agent.mapping.PodVolumeMapper;
import valvadex.agent.model.ContainerVolumeMappingEntity;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.Value;
import valvadex.util.DateUtil;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.ThreadUtil;

public class ContainerVolumeMappingSender  extends TagCountSender {
    private static final String CATEGORY_NAME = "kube_container_volume_list{h1}";
    private final SecurityMaster secu = SecurityMaster.getInstance();

    /**
     * The constructor starts the thread, so the first getInstance call, which triggers holder
     * initialisation, is what begins sending.
     */
    private ContainerVolumeMappingSender() {
        setName("TagCountSender-ContainerVolumeMappingSender");
        setDaemon(true);
        start();
    }

    /**
     * The holder class is loaded on first use, so the JVM's class initialisation gives one lazily
     * created instance without locking.
     */
    public static ContainerVolumeMappingSender getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public void send(List<TagCountPack> packs) {
        int interval = Configure.getInstance().collect_volume_detail_interval;
        // Rounds the current time down to a multiple of the interval, so every pack in one batch
        // carries the same time. For example, time 125,500 with interval 60,000 gives 120,000.
        long packTime = DateUtil.currentTime() / interval * interval;

        for (TagCountPack pack : packs) {
            pack.time = packTime;
            Value namespace =  pack.getTag("namespace");
            // Routing is by the namespace tag set in initializePacks, so each pack goes only to
            // the project tied to that namespace.
            ProjectNamespaceHelper.getInstance().send(namespace.toString(), pack);
        }
    }

    @Override
    public int getInterval() {
        return Configure.getInstance().collect_volume_detail_interval;
    }

    @Override
    public boolean isActiveConfig() {
        return Configure.getInstance().collect_volume_detail;
    }

    @Override
    public List<TagCountPack> initializePacks() {
        // Returns an empty list when there are no mappings, and send then does nothing.
        List<TagCountPack> packs = new ArrayList<>();
        StringKeyLinkedMap<ContainerVolumeMappingEntity> allContainerVolumeMapping = PodVolumeMapper.getAllContainerVolumeMapping();
        Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<ContainerVolumeMappingEntity>> entries = allContainerVolumeMapping.entries();
        while (entries.hasMoreElements()) {
            TagCountPack pack = new TagCountPack();
            StringKeyLinkedMap.StringKeyLinkedEntry<ContainerVolumeMappingEntity> entry = entries.nextElement();
            ContainerVolumeMappingEntity entity = entry.getValue();
            pack.pcode = secu.PCODE;
            pack.oid = secu.OID;
            pack.category = CATEGORY_NAME;
            String namespace = entity.getNamespace();
            // The container, pod and namespace fields are tags, so they identify the series; the
            // mount lists below are values.
            pack.putTag("containerId", entity.getContainerId());
            pack.putTag("containerName", entity.getContainerName());
            pack.putTag("podUid", entity.getPodUid());
            pack.putTag("podName", entity.getPodName());
            pack.putTag("namespace", namespace);

            pack.put("volumeMountNameList", entity.getVolumeMountNameList());
            pack.put("volumeMountPathList", entity.getVolumeMountPathList());
            pack.put("volumeMountSubPathList", entity.getVolumeMountSubPathList());
            pack.put("volumeMountIsReadOnly", entity.getVolumeMountIsReadOnly());
            pack.put("volumeMountClaimNameList", entity.getVolumeMountClaimNameList());
            pack.put("volumeMountTypeList", entity.getVolumeMountTypeList());
            packs.add(pack);
        }
        return packs;
    }

    private static class SingletonHolder {
        private static final ContainerVolumeMappingSender INSTANCE = new ContainerVolumeMappingSender();
    }

    private void sleepx(int interval) {
        ThreadUtil.sleep(2000);
        while(true) {
            long now = DateUtil.currentTime() / 1000;
            if(now == now / interval * interval) {
                return;
            }
            ThreadUtil.sleep(200);
        }
    }
    @Override
    public void run() {
        conf.waitForInit();
        // The interval is read once, so changing collect_volume_detail_interval needs a restart;
        // the live config flag is still checked on every loop.
        int interval = getInterval();

        while (true) {
            // Mappings depend on pods, so nothing is sent until the pod listing is finished; both
            // conditions are polled once a second.
            if (!KubernetesAPIHelper.getInstance().isListAllPodFinished() || !isActiveConfig()) {
                ThreadUtil.sleep(1000);
                continue;
            }
            try {
                List<TagCountPack> tagCountPacks = initializePacks();
                send(tagCountPacks);

            } catch (Exception e) {
                Logger.println(getClass(), e);
            } finally {
                // Sleeping in finally means the interval passes after a failed attempt as well as
                // a successful one.
                ThreadUtil.sleep(interval);
            }

        }
    }
}
