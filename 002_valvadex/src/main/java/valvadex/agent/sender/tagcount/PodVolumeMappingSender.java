/*
 * Turns the agent's pod-to-volume mapping into one tag-count pack per pod and sends them from a
 * daemon thread. The run loop waits for KubernetesAPIHelper to finish listing all pods and for
 * collect_volume_detail to be on. It then builds packs from PodVolumeMapper's current map and
 * sends them on a fixed sleep. Every pack is routed through ProjectNamespaceHelper by its
 * namespace tag. The singleton is created lazily by the holder class, and its constructor starts
 * the thread.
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
import valvadex.agent.model.PodVolumeMappingEntity;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.Value;
import valvadex.util.DateUtil;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.ThreadUtil;

public class PodVolumeMappingSender extends TagCountSender {

    private static final String CATEGORY_NAME = "kube_pod_volume_list{h1}";
    /**
     * Set by its initializer before the constructor body calls start(), so the thread always sees
     * it.
     */
    private final SecurityMaster secu = SecurityMaster.getInstance();

    private PodVolumeMappingSender() {
        setName("TagCountSender-PodVolumeMappingSender");
        setDaemon(true);
        start();
    }

    public static PodVolumeMappingSender getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public void send(List<TagCountPack> packs) {
        int interval = getInterval();
        // Floors the current time to the interval, e.g. time 95000 with interval 30000 gives
        // 90000, so one batch shares a timestamp.
        long packTime = DateUtil.currentTime() / interval * interval;
        for (TagCountPack pack : packs) {
            pack.time = packTime;

            Value namespace = pack.getTag("namespace");

            // No direct-send fallback here: every pack is sent per namespace, using the tag
            // written in initializePacks.
            ProjectNamespaceHelper.getInstance().send(namespace.toString(), pack);
        }
    }

    private void sleepx(int interval) {
        ThreadUtil.sleep(2 * 1000);
        while (true) {
            long now = DateUtil.currentTime() / 1000;
            if (now == now / interval * interval)
                break;
            ThreadUtil.sleep(200);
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
        List<TagCountPack> packs = new ArrayList<>();
        // The whole mapping is read on each cycle, so each batch reflects the mapper's contents at
        // that moment.
        StringKeyLinkedMap<PodVolumeMappingEntity> allPodVolumeMapping = PodVolumeMapper.getAllPodVolumeMapping();

        // Walks the linked map's entries in its own order, making exactly one pack per entry.
        for (Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<PodVolumeMappingEntity>> stringKeyLinkedEntryEnumeration = allPodVolumeMapping.entries(); stringKeyLinkedEntryEnumeration.hasMoreElements() ; ) {
            TagCountPack pack = new TagCountPack();
            StringKeyLinkedMap.StringKeyLinkedEntry<PodVolumeMappingEntity> podVolumeMappingEntityStringKeyLinkedEntry = stringKeyLinkedEntryEnumeration.nextElement();
            PodVolumeMappingEntity podVolumeMappingEntity = podVolumeMappingEntityStringKeyLinkedEntry.getValue();

            pack.pcode = secu.PCODE;
            pack.oid = secu.OID;
            pack.category = CATEGORY_NAME;

            String namespace = podVolumeMappingEntity.getNamespace();

            // Pod identity and namespace go in as tags; send reads the namespace tag back to route
            // the pack.
            pack.putTag("podUid", podVolumeMappingEntity.getPodUid());
            pack.putTag("podName", podVolumeMappingEntity.getPodName());
            pack.putTag("namespace", namespace);

            // The four volume lists are stored as plain values with put, not as tags.
            pack.put("volumeNameList", podVolumeMappingEntity.getVolumeNameList());
            pack.put("volumeTypeList", podVolumeMappingEntity.getVolumeTypeList());
            pack.put("volumeClaimNameList", podVolumeMappingEntity.getVolumeClaimNameList());
            pack.put("volumeHostPathList", podVolumeMappingEntity.getVolumeHostPathList());
            packs.add(pack);
        }

        return packs;
    }

    private static class SingletonHolder {
        private static final PodVolumeMappingSender INSTANCE = new PodVolumeMappingSender();
    }

    @Override
    public void run() {
        final Configure conf = Configure.getInstance();
        conf.waitForInit();

        // Read once, so a changed collect_volume_detail_interval affects the pack time slot but
        // not this sleep.
        int interval = getInterval();
        while (true) {
            // Polls each second until the pod listing is complete and collection is enabled.
            if(!KubernetesAPIHelper.getInstance().isListAllPodFinished() || !isActiveConfig()){
                ThreadUtil.sleep(1000);
                continue;
            }
            try {
                List<TagCountPack> tagCountPacks = initializePacks();
                send(tagCountPacks);
            } catch (Exception e) {
                Logger.println(getClass(), e);
            } finally {
                // Sleeps after every attempt, failed or not, before the next cycle.
                ThreadUtil.sleep(interval);
            }
        }
    }
}
