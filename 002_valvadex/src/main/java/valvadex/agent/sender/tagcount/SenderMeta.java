/*
 * Sends container metadata packs produced by ProcessorMeta from a daemon thread on a fixed
 * 60-second cycle. Each cycle runs only while collect_workload is on and skips sending when there
 * are no packs. send stamps every pack with a floored time and the container-meta category. Packs
 * with a namespace tag go through ProjectNamespaceHelper; others are serialized and sent directly.
 * The singleton is created lazily, and its constructor starts the thread.
 */
package valvadex.agent.sender.tagcount;

import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.agent.processor.ProcessorMeta;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.Value;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

public class SenderMeta extends TagCountSender {

    private static final String CATEGORY_NAME_CONTAINER_META = "kube_container_meta";

    private final SecurityMaster secu = SecurityMaster.getInstance();

    private SenderMeta() {
        setName("TagCountSender-ContainerMetaSender");
        setDaemon(true);
        start();
    }

    public static SenderMeta getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public void send(List<TagCountPack> packs) {
        Logger.println(getClass(), "Start to send container metadata");
        int interval = getInterval();
        long packTime = DateUtil.currentTime() / interval * interval;
        for (TagCountPack pack : packs) {
            pack.time = packTime;
            // The category is set here at send time, overriding whatever the packs carried.
            pack.category = CATEGORY_NAME_CONTAINER_META;

            // Only the tag's presence is checked, so a pack with a namespace tag always takes the
            // per-namespace path.
            if (pack.tags.containsKey("namespace")) {
                Value namespace = pack.getTag("namespace");
                ProjectNamespaceHelper.getInstance().send(namespace.toString(), pack);
            } else {
                DataPackSender.send(pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));
            }
        }
    }

    @Override
    public int getInterval() {
        // Fixed at 60000 and not read from configuration; it sets both the sleep in run and the
        // time slot in send.
        return 60000;
    }

    @Override
    public boolean isActiveConfig() {
        // Shares the collect_workload switch with SenderWorkload, so turning it off stops both
        // senders.
        return Configure.getInstance().collect_workload;
    }

    @Override
    public List<TagCountPack> initializePacks() {
        return initializeContainerMeta();
    }
    private List<TagCountPack> initializeContainerMeta() {
        return ProcessorMeta.getInstance().getContainerMetaTagCountPacks();
    }

    private static class SingletonHolder {
        private static final SenderMeta INSTANCE = new SenderMeta();
    }

    @Override
    public void run() {
        final Configure conf = Configure.getInstance();
        conf.waitForInit();

        int interval = getInterval();

        while (true) {
            try {
                // A continue inside try still runs the finally block, so while disabled the loop
                // sleeps the full interval instead of spinning.
                if (!isActiveConfig()) continue;
                Logger.println(getClass(), "Start to send container metadata");
                List<TagCountPack> containerMetaTagCountPacks = initializeContainerMeta();
                // An empty list skips send, so no log line or routing work happens for an empty
                // cycle.
                if (!containerMetaTagCountPacks.isEmpty()) {
                    send(containerMetaTagCountPacks);
                }

            } catch (Exception e) {
                Logger.println(getClass(), e);
            } finally {
                ThreadUtil.sleep(interval);
            }
        }
    }

}
