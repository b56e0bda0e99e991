/*
 * Sends workload tag-count packs built by ProcessorWorkload from a daemon thread. Each cycle runs
 * only while collect_workload is on. Within it, deployment, cronjob, job, daemonset, statefulset
 * and replicaset packs are each fetched and sent only if their own collect_* flag is set. send
 * stamps each pack with a time floored to collect_workload_interval and routes it per namespace
 * when a namespace tag exists, or else sends it directly. The singleton is created lazily, and its
 * constructor starts the thread.
 */
package valvadex.agent.sender.tagcount;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.agent.processor.ProcessorWorkload;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.Value;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

public class SenderWorkload extends TagCountSender {

    private static final String CATEGORY_NAME_DEPLOY = "kube_deployment";
    private static final String CATEGORY_NAME_REPLICASET = "kube_replicaset";
    private static final String CATEGORY_NAME_DAEMONSET = "kube_daemonset";
    private static final String CATEGORY_NAME_STATEFULSET = "kube_statefulset";
    private static final String CATEGORY_NAME_CRONJOB = "kube_cronjob";
    private static final String CATEGORY_NAME_JOB = "kube_job";
    private static final String CATEGORY_NAME_REPLICATIONCONTROLLER = "kube_replicationcontroller";

    /**
     * Set before the constructor body starts the thread, so it is ready once run begins.
     */
    private final SecurityMaster secu = SecurityMaster.getInstance();

    private SenderWorkload() {
        setName("TagCountSender-DeploymentSender");
        setDaemon(true);
        // The loop starts as soon as the holder class builds the instance, on the first
        // getInstance call.
        start();
    }

    public static SenderWorkload getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public void send(List<TagCountPack> packs) {
        int interval = Configure.getInstance().collect_workload_interval;
        // Reads the interval on every call, so a config change shows up in pack timestamps at
        // once, e.g. time 185000 with interval 60000 gives 180000.
        long packTime = DateUtil.currentTime() / interval * interval;
        for (TagCountPack pack : packs) {
            pack.time = packTime;

            // Packs without a namespace tag are serialized and sent directly under their own oid.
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
        return Configure.getInstance().collect_workload_interval;
    }

    @Override
    public boolean isActiveConfig() {
        return Configure.getInstance().collect_workload;
    }

    @Override
    public List<TagCountPack> initializePacks() {
        List<TagCountPack> initializedWorkloadPacks = new ArrayList<>();
        List<TagCountPack> initializedDeployPacks = initializeDeploy();
        initializeReplicaSet();
        initializeDaemonSet();
        initializeStatefulSet();
        initializeCronjob();
        initializeJob();
        initializeReplicationController();

        initializedWorkloadPacks.addAll(initializedDeployPacks);
        return initializedDeployPacks;
    }

    private List<TagCountPack> initializeDeploy() {
        return ProcessorWorkload.getInstance().getDeployTagCountPacks();
    }

    private List<TagCountPack> initializeReplicaSet() {
        return ProcessorWorkload.getInstance().getReplicaSetTagCountPacks();
    }

    private List<TagCountPack> initializeDaemonSet() {
        return ProcessorWorkload.getInstance().getDaemonSetTagCountPacks();
    }

    private List<TagCountPack> initializeStatefulSet() {
        return ProcessorWorkload.getInstance().getStatefulSetTagCountPacks();
    }

    private List<TagCountPack> initializeCronjob() {
        return ProcessorWorkload.getInstance().getCronJobTagCountPacks();
    }

    private List<TagCountPack> initializeJob() {
        return ProcessorWorkload.getInstance().getJobTagCountPacks();
    }

    private List<TagCountPack> initializeReplicationController() {
        return new ArrayList<>();
    }

    private static class SingletonHolder {
        private static final SenderWorkload INSTANCE = new SenderWorkload();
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
    public void run() {
        final Configure conf = Configure.getInstance();
        conf.waitForInit();

        // Read once, so the sleep between cycles keeps the startup value even if
        // collect_workload_interval changes.
        int interval = getInterval();
        while (true) {

            try {
                // The continue still passes through finally, so a disabled sender sleeps a full
                // interval before checking again.
                if (!isActiveConfig()) continue;
                // Kinds are fetched and sent one after another in this order; an exception in any
                // kind ends the cycle, so the kinds after it are not sent until the next cycle.
                if (Configure.getInstance().collect_deployment) {
                    List<TagCountPack> deployTagCountPacks = initializeDeploy();
                    send(deployTagCountPacks);
                }
                if (Configure.getInstance().collect_cronjob) {
                    List<TagCountPack> cronJobTagCountPacks = initializeCronjob();
                    send(cronJobTagCountPacks);
                }
                if (Configure.getInstance().collect_job) {
                    List<TagCountPack> jobTagCountPacks = initializeJob();
                    send(jobTagCountPacks);
                }

                if (Configure.getInstance().collect_daemonset) {
                    List<TagCountPack> daemonSetTagCountPacks = initializeDaemonSet();
                    send(daemonSetTagCountPacks);
                }
                if (Configure.getInstance().collect_statefulset) {
                    List<TagCountPack> statefulSetTagCountPacks = initializeStatefulSet();
                    send(statefulSetTagCountPacks);
                }
                if (Configure.getInstance().collect_replicaset) {
                    List<TagCountPack> replicaSetTagCountPacks = initializeReplicaSet();
                    send(replicaSetTagCountPacks);
                }
            } catch (Exception e) {
                Logger.println(getClass(), e);
            } finally {
                // Sleeps after every cycle, including one cut short by an exception.
                ThreadUtil.sleep(interval);
            }
        }
    }

    private String getAge(long creationTimestamp) {
        long currentTime = System.currentTimeMillis();
        long ageMillis = currentTime - creationTimestamp;
        long seconds = ageMillis / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;

        if (hours > 0) {
            return hours + "h";
        } else if (minutes > 0) {
            return minutes + "m";
        } else {
            return seconds + "s";
        }
    }

    private String formatReplicas(Integer ready, Integer total) {
        int readyValue = (ready != null) ? ready : 0;
        int totalValue = (total != null) ? total : 0;
        return readyValue + "/" + totalValue;
    }

    private String formatSelector(Map<String, String> matchLabels) {
        StringBuilder selectorBuilder = new StringBuilder();
        if (matchLabels != null && !matchLabels.isEmpty()) {
            matchLabels.forEach((key, value) -> {
                if (selectorBuilder.length() > 0) {
                    selectorBuilder.append(", ");
                }
                selectorBuilder.append(key).append("=").append(value);
            });
        }
        return selectorBuilder.toString();
    }

}
