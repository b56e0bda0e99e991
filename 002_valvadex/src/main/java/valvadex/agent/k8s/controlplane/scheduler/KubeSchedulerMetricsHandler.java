/*
 * While kube-scheduler collection is enabled, once a minute fetches per-instance kube-scheduler
 * readings from the control-plane helper HTTP client and sends one TagCountPack per instance
 * through DataPackSender. process uses the same minute gate as the etcd handler: lastMinTrim
 * starts at the minute of construction and is advanced before fetching. kubeSchedulerMetrics
 * builds every pack first, and process then sends them in order.
 */
package valvadex.agent.k8s.controlplane.scheduler;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.k8s.controlplane.ControlPlaneHelperHttpClient;
import valvadex.exec.SingletonLoop;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.DateUtil;

/**
 * Polls once per second and, on the first tick of each minute, sends one TagCountPack per
 * kube-scheduler instance.
 */
public class KubeSchedulerMetricsHandler extends SingletonLoop {
    private final Configure conf = Configure.getInstance();
    /**
     * Starts at the construction minute, so nothing is collected until the next minute boundary
     * passes.
     */
    private long lastMinTrim = (DateUtil.currentTime() / 60_000L) * 60_000L;
    private final ControlPlaneHelperHttpClient client = ControlPlaneHelperHttpClient.getInstance();

    /**
     * Given the name kube-scheduler-process and started here, so the first getInstance call both
     * builds and starts the loop.
     */
    private KubeSchedulerMetricsHandler() {
        setInterval(1000L);
        setName("kube-scheduler-process");
        setDaemon(true);
        start();
    }

    public static KubeSchedulerMetricsHandler getInstance() {
        return KubeSchedulerMetricsHandlerHolder.INSTANCE;
    }

    private static class KubeSchedulerMetricsHandlerHolder {
        private static final KubeSchedulerMetricsHandler INSTANCE = new KubeSchedulerMetricsHandler();
    }

    @Override
    protected void process() throws Exception {
        if (!conf.collect_kube_scheduler_monitoring_enabled) {
            return;
        }

        long currentTime = DateUtil.currentTime();
        // The minute of the last collection limits collection to one run per minute.
        long nowMinTrim = (currentTime / 60_000L) * 60_000L;

        // Collect only on the first tick of each minute
        if (nowMinTrim > lastMinTrim) {
            // Advanced before the fetch, so a failing or throwing request is not retried within
            // the same minute.
            lastMinTrim = nowMinTrim;
            if (conf.debug || conf.control_plane_debug) {
                Logger.println("[kube-scheduler-process-start]", "http call to valvadex-control-plane-helper, time=" + currentTime + ", trim time=" + nowMinTrim);
            }

            List<TagCountPack> tagCountPacks = kubeSchedulerMetrics(nowMinTrim);
            // A null response or an empty array sends nothing this minute.
            if (tagCountPacks == null || tagCountPacks.isEmpty()) {
                return;
            }

            // Each pack carries its own oid, set in kubeSchedulerMetrics, as the send target.
            for (TagCountPack tagCountPack : tagCountPacks) {
                DataPackSender.send(tagCountPack.oid, tagCountPack.getPackType(), DataOutputX.toBytes(tagCountPack));
            }
        }
    }

    private List<TagCountPack> kubeSchedulerMetrics(long nowMinTrim) {
        KubeSchedulerResponse[] response = client.execute("/kube-scheduler", KubeSchedulerResponse[].class);
        if (response == null) {
            return null;
        }

        List<TagCountPack> result = new ArrayList<>();

        SecurityMaster secu = SecurityMaster.getInstance();

        // One pack per response element, all stamped with the same minute and PCODE; an exception
        // while building any of them means none are sent this minute.
        for (KubeSchedulerResponse kubeSchedulerResponse : response) {
            TagCountPack pack = new TagCountPack();
            pack.category = "kube_scheduler";
            pack.time = nowMinTrim;
            pack.pcode = secu.PCODE;
            pack.oid = secu.OID;

            // The instance is stored as a tag rather than a value; the six readings below are
            // values.
            pack.putTag("instance", kubeSchedulerResponse.getInstance());

            pack.put("pendingPodsActive", kubeSchedulerResponse.getPendingPodsActive().doubleValue());
            pack.put("pendingPodsBackoff", kubeSchedulerResponse.getPendingPodsBackoff().doubleValue());
            pack.put("pendingPodsGated", kubeSchedulerResponse.getPendingPodsGated().doubleValue());
            pack.put("pendingPodsUnschedulable", kubeSchedulerResponse.getPendingPodsUnschedulable().doubleValue());
            pack.put("preemptionAttemptsTotal", kubeSchedulerResponse.getPreemptionAttemptsTotal().doubleValue());
            // The only value put as a long; the five before it are put as doubles.
            pack.put("preemptionVictimCount", kubeSchedulerResponse.getPreemptionVictimCount().longValue());

            result.add(pack);
        }

        return result;
    }
}
