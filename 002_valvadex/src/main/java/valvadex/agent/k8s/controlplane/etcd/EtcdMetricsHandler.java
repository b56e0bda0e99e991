/*
 * While etcd collection is enabled, once a minute fetches four etcd metrics from the control-plane
 * helper HTTP client and sends each one as a StatGeneralPack through DataPackSender. The single
 * instance is built and started on the first getInstance call. Each process tick checks the enable
 * flag, floors the clock to the minute, and runs the four collectors only when that minute is
 * later than lastMinTrim. Each collector fetches an array of per-instance readings, copies
 * instance names and values into parallel lists, stamps the pack with the minute and PCODE, and
 * sends it under OID.
 */
package valvadex.agent.k8s.controlplane.etcd;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.k8s.controlplane.ControlPlaneHelperHttpClient;
import valvadex.exec.SingletonLoop;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.StatGeneralPack;
import valvadex.util.DateUtil;
import valvadex.util.DoubleList;
import valvadex.util.StringList;

public class EtcdMetricsHandler extends SingletonLoop {
    private final Configure conf = Configure.getInstance();
    /**
     * Starts at the current minute rather than zero, so the first collection waits for the next
     * minute boundary: built at 125,400 ms, it holds 120,000, and a tick at 180,000 ms or later is
     * the first to collect.
     */
    private long lastMinTrim = (DateUtil.currentTime() / 60_000L) * 60_000L;
    private final ControlPlaneHelperHttpClient client = ControlPlaneHelperHttpClient.getInstance();

    /**
     * Runs during holder-class initialisation, so the loop is given a 1000 ms interval, marked
     * daemon and started the first time getInstance is called; callers never start it themselves.
     */
    private EtcdMetricsHandler() {
        setInterval(1000L);
        setDaemon(true);
        start();
    }
    /**
     * The JVM initialises this class once, on first access, so concurrent getInstance calls share
     * one instance.
     */
    private static class EtcdMetricsHandlerHolder {
        private static final EtcdMetricsHandler INSTANCE = new EtcdMetricsHandler();
    }

    public static EtcdMetricsHandler getInstance() {
        return EtcdMetricsHandlerHolder.INSTANCE;
    }

    @Override
    protected void process() throws Exception {
        // Checked before the minute test, so while collection is disabled lastMinTrim is left
        // alone and the first enabled tick in a later minute collects at once.
        if (!conf.collect_etcd_monitoring_enabled) {
            return;
        }

        long currentTime = DateUtil.currentTime();
        // Rounding down to the minute: 125,400 ms gives 120,000.
        long nowMinTrim = (currentTime / 60_000L) * 60_000L;

        // Collect only on the first tick of each minute
        if (nowMinTrim > lastMinTrim) {
            // Updated before the requests, so if any of them throws, this minute is still marked
            // done and is not retried.
            lastMinTrim = nowMinTrim;
            if (conf.debug || conf.control_plane_debug) {
                Logger.println("[etcd-process-start]", "http call to valvadex-control-plane-helper, time=" + currentTime + ", trim time=" + nowMinTrim);
            }

            // The four collectors run in this order and each returns on its own null response; an
            // exception in one skips those after it for this minute.
            etcdServerHasLeader(nowMinTrim);
            etcdServerLeaderChangesSeenTotal(nowMinTrim);
            etcdServerProposalsCommittedTotal(nowMinTrim);
            etcdServerProposalsAppliedTotal(nowMinTrim);
        }
    }

    /**
     * Sends the committed-proposals gauge for every instance that reports one, as parallel lists.
     */
    private void etcdServerProposalsCommittedTotal(long nowMinTrim) {
        EtcdServerProposalsCommittedTotal[] responseData = client.execute("/etcd-server-proposals-committed-total", EtcdServerProposalsCommittedTotal[].class);
        // A null response sends nothing for this metric this minute; the other collectors still
        // run.
        if (responseData == null) {
            return;
        }

        SecurityMaster secu = SecurityMaster.getInstance();

        StatGeneralPack pack = new StatGeneralPack(Pack.STAT_GENERAL);
        pack.id = "kube_etcd_server_proposals_committed_total";
        pack.time = nowMinTrim;
        // The pack covers the minute before its stamp: for a time of 180,000 this is 120,000.
        pack.dataStartTime = nowMinTrim - 60_000L;
        pack.pcode = secu.PCODE;

        StringList instance = new StringList();
        DoubleList gauge = new DoubleList();

        // Instances without a gauge are left out of both lists, so index i of instance matches
        // index i of gauge; an empty array still sends a pack with two empty lists.
        for (EtcdServerProposalsCommittedTotal resData : responseData) {
            if (resData.getGauge() == null) {
                continue;
            }
            instance.add(resData.getInstance());
            gauge.add(resData.getGauge());
        }

        pack.put("instance", instance);
        pack.put("gauge", gauge);

        DataPackSender.send(secu.OID, pack.getPackType(), DataOutputX.toBytes(pack));

        if (conf.debug || conf.control_plane_debug) {
            Logger.println("[EtcdServerProposalsCommittedTotal[]]send", "send to master success, oid=" + secu.OID);
        }
    }

    /**
     * Same flow as the committed collector, reading the applied-proposals endpoint and sending
     * under its own pack id.
     */
    private void etcdServerProposalsAppliedTotal(long nowMinTrim) {
        EtcdServerProposalsAppliedTotal[] responseData = client.execute("/etcd-server-proposals-applied-total", EtcdServerProposalsAppliedTotal[].class);
        if (responseData == null) {
            return;
        }

        SecurityMaster secu = SecurityMaster.getInstance();

        StatGeneralPack pack = new StatGeneralPack(Pack.STAT_GENERAL);
        pack.id = "kube_etcd_server_proposals_applied_total";
        pack.time = nowMinTrim;
        pack.dataStartTime = nowMinTrim - 60_000L;
        pack.pcode = secu.PCODE;

        StringList instance = new StringList();
        DoubleList gauge = new DoubleList();

        for (EtcdServerProposalsAppliedTotal resData : responseData) {
            if (resData.getGauge() == null) {
                continue;
            }
            instance.add(resData.getInstance());
            gauge.add(resData.getGauge());
        }

        pack.put("instance", instance);
        pack.put("gauge", gauge);

        DataPackSender.send(secu.OID, pack.getPackType(), DataOutputX.toBytes(pack));

        if (conf.debug || conf.control_plane_debug) {
            Logger.println("[EtcdServerProposalsAppliedTotal[]]send", "send to master success, oid=" + secu.OID);
        }
    }

    /**
     * Sends whether each etcd instance has a leader, one gauge per instance that reports one.
     */
    private void etcdServerHasLeader(long nowMinTrim) {
        EtcdServerHasLeader[] responseData = client.execute("/etcd-server-has-leader", EtcdServerHasLeader[].class);
        if (responseData == null) {
            return;
        }

        SecurityMaster secu = SecurityMaster.getInstance();

        StatGeneralPack pack = new StatGeneralPack(Pack.STAT_GENERAL);
        pack.id = "kube_etcd_server_has_leader";
        pack.time = nowMinTrim;
        pack.dataStartTime = nowMinTrim - 60_000L;
        pack.pcode = secu.PCODE;

        StringList instance = new StringList();
        DoubleList gauge = new DoubleList();

        for (EtcdServerHasLeader resData : responseData) {
            if (resData.getGauge() == null) {
                continue;
            }
            instance.add(resData.getInstance());
            gauge.add(resData.getGauge());
        }

        pack.put("instance", instance);
        pack.put("gauge", gauge);

        DataPackSender.send(secu.OID, pack.getPackType(), DataOutputX.toBytes(pack));

        if (conf.debug || conf.control_plane_debug) {
            Logger.println("[EtcdServerHasLeader[]]send", "send to master success, oid=" + secu.OID);
        }
    }

    /**
     * Same flow as the other collectors, but the value is a counter, read with getCounter and
     * stored under the key counter instead of gauge.
     */
    private void etcdServerLeaderChangesSeenTotal(long nowMinTrim) {
        EtcdServerLeaderChangesSeenTotal[] responseData = client.execute("/etcd-server-leader-changes-seen-total", EtcdServerLeaderChangesSeenTotal[].class);
        if (responseData == null) {
            return;
        }

        SecurityMaster secu = SecurityMaster.getInstance();

        StatGeneralPack pack = new StatGeneralPack(Pack.STAT_GENERAL);
        pack.id = "kube_etcd_server_leader_changes_seen_total";
        pack.time = nowMinTrim;
        pack.dataStartTime = nowMinTrim - 60_000L;
        pack.pcode = secu.PCODE;

        StringList instance = new StringList();
        DoubleList counter = new DoubleList();

        for (EtcdServerLeaderChangesSeenTotal resData : responseData) {
            if (resData.getCounter() == null) {
                continue;
            }
            instance.add(resData.getInstance());
            counter.add(resData.getCounter());
        }

        pack.put("instance", instance);
        pack.put("counter", counter);

        DataPackSender.send(secu.OID, pack.getPackType(), DataOutputX.toBytes(pack));

        if (conf.debug || conf.control_plane_debug) {
            Logger.println("[EtcdServerLeaderChangesSeenTotal[]]send", "send to master success, oid=" + secu.OID);
        }
    }
}
