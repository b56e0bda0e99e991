/*
 * Polls a control-plane helper service over HTTP and turns its API server, etcd and Go runtime
 * metrics into StatGeneralPacks sent to the master under this agent's OID. A daemon loop ticks
 * every second, but process() collects only when the wall clock enters a new minute, so each
 * metric is gathered at most once per minute. Each collector fetches one endpoint, copies every
 * row into parallel column lists keyed by label name, stamps the pack with the minute boundary and
 * a one-minute data window, then serializes and sends it. The loop shares one Configure and one
 * client, and lastMinTrim holds the last minute that was collected.
 */
package valvadex.agent.k8s.controlplane.apiserver;

import java.io.IOException;
import java.util.List;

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
import valvadex.util.LongList;
import valvadex.util.StringList;

/**
 * Polls the control-plane helper every second but gathers and sends metrics only on the first tick
 * of each minute, so each metric goes out once per minute as StatGeneralPacks.
 */
public class ApiserverMetricsHandler extends SingletonLoop {
    /**
     * Read on every tick, so changes to the collect and debug flags apply from the next one-second
     * tick without a restart.
     */
    private final Configure conf = Configure.getInstance();
    /**
     * Starts at the minute that holds construction time, so the first collection waits for the
     * next minute boundary; for example, built at 125000 ms it holds 120000, and nothing is sent
     * until a tick at 180000 or later.
     */
    private long lastMinTrim = (DateUtil.currentTime() / 60000L) * 60000L;

    /**
     * One shared helper client; every collector goes through it, using a path relative to the
     * helper and the response class it should map the JSON into.
     */
    private final ControlPlaneHelperHttpClient client = ControlPlaneHelperHttpClient.getInstance();

    /**
     * Private so the only instance comes from the holder; the one-second interval and the daemon
     * flag are set before start() so the loop runs with them from its first tick.
     */
    private ApiserverMetricsHandler() {
        this.setInterval(1000L);
        this.setDaemon(true);
        start();
    }

    /**
     * The holder class is loaded on the first call, so that call builds the instance and starts
     * its loop; later calls return the same running instance.
     */
    public static ApiserverMetricsHandler getInstance() {
        return ApiserverMetricsHandlerHolder.INSTANCE;
    }

    /**
     * Builds the API server request-duration count pack: one entry per row in each column list,
     * with the request labels as strings and the count as a number.
     */
    private StatGeneralPack apiserverRequestDurationSecondsCountPack(
            long now, SecurityMaster secu, List<ApiserverRequestDurationSecondsCount> count) {
        StatGeneralPack pack = new StatGeneralPack(Pack.STAT_GENERAL);
        pack.id = "kube_apiserver_request_duration_seconds_count";
        pack.time = now;
        // The pack covers the minute before now, for example now 180000 gives a window from 120000
        // to 180000.
        pack.dataStartTime = now - 60000L;
        pack.pcode = secu.PCODE;

        // The lists are parallel columns: index i of every list belongs to the same input row, so
        // every list must get exactly one add per row or the columns shift out of line.
        StringList component = new StringList();
        StringList dryRun = new StringList();
        StringList group = new StringList();
        StringList resource = new StringList();
        StringList scope = new StringList();
        StringList subresource = new StringList();
        StringList verb = new StringList();
        StringList version = new StringList();
        StringList instance = new StringList();
        DoubleList sampleCount = new DoubleList();

        for (ApiserverRequestDurationSecondsCount data : count) {
            component.add(data.getComponent());
            dryRun.add(data.getDryRun());
            group.add(data.getGroup());
            resource.add(data.getResource());
            scope.add(data.getScope());
            subresource.add(data.getSubresource());
            verb.add(data.getVerb());
            version.add(data.getVersion());
            instance.add(data.getInstance());
            // The count is narrowed to a long before going into the double list; calling
            // longValue() on a null count throws NullPointerException, which leaves process() and
            // ends this minute's remaining collectors.
            sampleCount.add(data.getSampleCount().longValue());
        }

        // The keys given to put() are the column names the pack carries, so renaming one changes
        // what the receiving side sees.
        pack.put("component", component);
        pack.put("dryRun", dryRun);
        pack.put("group", group);
        pack.put("resource", resource);
        pack.put("scope", scope);
        pack.put("subresource", subresource);
        pack.put("verb", verb);
        pack.put("version", version);
        pack.put("instance", instance);
        pack.put("sampleCount", sampleCount);
        return pack;
    }

    /**
     * Same layout as the count pack, but the last column holds each row's sum of request durations
     * as a double, under the key sampleSum.
     */
    private StatGeneralPack apiserverRequestDurationSecondsSumPack(
            long now, SecurityMaster secu, List<ApiserverRequestDurationSecondsSum> sum) {
        StatGeneralPack pack = new StatGeneralPack(Pack.STAT_GENERAL);
        pack.id = "kube_apiserver_request_duration_seconds_sum";
        pack.time = now;
        pack.dataStartTime = now - 60000L;
        pack.pcode = secu.PCODE;

        StringList component = new StringList();
        StringList dryRun = new StringList();
        StringList group = new StringList();
        StringList resource = new StringList();
        StringList scope = new StringList();
        StringList subresource = new StringList();
        StringList verb = new StringList();
        StringList version = new StringList();
        StringList instance = new StringList();
        DoubleList sampleSum = new DoubleList();

        for (ApiserverRequestDurationSecondsSum data : sum) {
            component.add(data.getComponent());
            dryRun.add(data.getDryRun());
            group.add(data.getGroup());
            resource.add(data.getResource());
            scope.add(data.getScope());
            subresource.add(data.getSubresource());
            verb.add(data.getVerb());
            version.add(data.getVersion());
            instance.add(data.getInstance());
            sampleSum.add(data.getSampleSum());
        }

        pack.put("component", component);
        pack.put("dryRun", dryRun);
        pack.put("group", group);
        pack.put("resource", resource);
        pack.put("scope", scope);
        pack.put("subresource", subresource);
        pack.put("verb", verb);
        pack.put("version", version);
        pack.put("instance", instance);
        pack.put("sampleSum", sampleSum);
        return pack;
    }

    /**
     * Histogram bucket pack: alongside the request labels, each row carries its le bound as a
     * string and its cumulative count in a LongList rather than a DoubleList.
     */
    private StatGeneralPack apiserverRequestDurationSecondsBucketPack(
            long now, SecurityMaster secu, List<ApiserverRequestDurationSecondsBucket> responseData) {
        StatGeneralPack pack = new StatGeneralPack(Pack.STAT_GENERAL);
        pack.id = "kube_apiserver_request_duration_seconds_bucket";
        pack.time = now;
        pack.dataStartTime = now - 60000L;
        pack.pcode = secu.PCODE;

        StringList component = new StringList();
        StringList dryRun = new StringList();
        StringList group = new StringList();
        StringList resource = new StringList();
        StringList scope = new StringList();
        StringList subresource = new StringList();
        StringList verb = new StringList();
        StringList version = new StringList();
        StringList instance = new StringList();
        StringList le = new StringList();
        LongList cumulativeCount = new LongList();

        for (ApiserverRequestDurationSecondsBucket data : responseData) {
            component.add(data.getComponent());
            dryRun.add(data.getDryRun());
            group.add(data.getGroup());
            resource.add(data.getResource());
            scope.add(data.getScope());
            subresource.add(data.getSubresource());
            verb.add(data.getVerb());
            version.add(data.getVersion());
            instance.add(data.getInstance());
            // le is kept as the string from the JSON, so a bound such as an infinite one needs no
            // numeric parsing here.
            le.add(data.getLe());
            cumulativeCount.addLong(data.getCumulativeCount());
        }

        pack.put("component", component);
        pack.put("dryRun", dryRun);
        pack.put("group", group);
        pack.put("resource", resource);
        pack.put("scope", scope);
        pack.put("subresource", subresource);
        pack.put("verb", verb);
        pack.put("version", version);
        pack.put("instance", instance);
        pack.put("le", le);
        pack.put("cumulativeCount", cumulativeCount);

        return pack;
    }

    /**
     * Etcd duration sum pack; etcd rows are keyed only by operation, type and instance, so it has
     * three label columns plus sampleSum.
     */
    private StatGeneralPack etcdRequestDurationSecondsSumPack(
            long now, SecurityMaster secu, List<EtcdRequestDurationSecondsSum> sum) {
        StatGeneralPack pack = new StatGeneralPack(Pack.STAT_GENERAL);
        pack.id = "kube_etcd_request_duration_seconds_sum";
        pack.time = now;
        pack.dataStartTime = now - 60000L;
        pack.pcode = secu.PCODE;

        StringList operation = new StringList();
        StringList type = new StringList();
        StringList instance = new StringList();
        DoubleList sampleSum = new DoubleList();

        for (EtcdRequestDurationSecondsSum data : sum) {
            operation.add(data.getOperation());
            type.add(data.getType());
            instance.add(data.getInstance());
            sampleSum.add(data.getSampleSum());
        }

        pack.put("operation", operation);
        pack.put("type", type);
        pack.put("instance", instance);
        pack.put("sampleSum", sampleSum);
        return pack;
    }

    /**
     * Etcd count pack; as in the API server count pack, each count is cut to a long before it is
     * stored.
     */
    private StatGeneralPack etcdRequestDurationSecondsCountPack(
            long now, SecurityMaster secu, List<EtcdRequestDurationSecondsCount> count) {
        StatGeneralPack pack = new StatGeneralPack(Pack.STAT_GENERAL);
        pack.id = "kube_etcd_request_duration_seconds_count";
        pack.time = now;
        pack.dataStartTime = now - 60000L;
        pack.pcode = secu.PCODE;

        StringList operation = new StringList();
        StringList type = new StringList();
        StringList instance = new StringList();
        DoubleList sampleCount = new DoubleList();

        for (EtcdRequestDurationSecondsCount data : count) {
            operation.add(data.getOperation());
            type.add(data.getType());
            instance.add(data.getInstance());
            sampleCount.add(data.getSampleCount().longValue());
        }

        pack.put("operation", operation);
        pack.put("type", type);
        pack.put("instance", instance);
        pack.put("sampleCount", sampleCount);
        return pack;
    }

    /**
     * Etcd bucket pack with operation, type, instance and le labels and a cumulativeCount column.
     */
    private StatGeneralPack etcdRequestDurationSecondsBucketPack(
            long now, SecurityMaster secu, List<EtcdRequestDurationSecondsBucket> responseData) {
        StatGeneralPack pack = new StatGeneralPack(Pack.STAT_GENERAL);
        pack.id = "kube_etcd_request_duration_seconds_bucket";
        pack.time = now;
        pack.dataStartTime = now - 60000L;
        pack.pcode = secu.PCODE;

        StringList operation = new StringList();
        StringList type = new StringList();
        StringList instance = new StringList();
        StringList le = new StringList();
        LongList cumulativeCount = new LongList();

        for (EtcdRequestDurationSecondsBucket data : responseData) {
            operation.add(data.getOperation());
            type.add(data.getType());
            instance.add(data.getInstance());
            le.add(data.getLe());
            cumulativeCount.add(data.getCumulativeCount());
        }

        pack.put("operation", operation);
        pack.put("type", type);
        pack.put("le", le);
        pack.put("instance", instance);
        pack.put("cumulativeCount", cumulativeCount);

        return pack;
    }

    /**
     * Runs once per tick of the loop; returns at once while API server monitoring is switched off.
     */
    @Override
    protected void process() throws Exception {
        // While disabled, lastMinTrim is left alone, so after re-enabling, the first tick already
        // in a later minute collects straight away.
        if (!conf.collect_kube_apiserver_monitoring_enabled) {
            return;
        }
        long currentTime = DateUtil.currentTime();
        // Integer division drops the part past the minute, for example 185432 / 60000 = 3, times
        // 60000 gives 180000.
        long nowMinTrim  = (currentTime / 60000L) * 60000L;
        // collect only once per minute, on the first tick of the minute
        if (nowMinTrim > lastMinTrim) {
            // Updated before any collector runs, so if one of them throws, this minute is not
            // retried on the next tick and the collectors after it are skipped until the next
            // minute.
            lastMinTrim = nowMinTrim;
            if (conf.debug || conf.control_plane_debug) {
                Logger.println("[apiserver-process-start]", "http call to valvadex-control-plane-helper, time=" + currentTime + ", trim time=" + nowMinTrim);
            }
            // All collectors get the same minute value, so every pack from one run shares one time
            // and one data window.
            apiserverRequestDurationSeconds(nowMinTrim);
            apiserverRequestTotal(nowMinTrim);
            apiserverCurrentInflightRequests(nowMinTrim);
            apiserverAuditLevelTotal(nowMinTrim);
            goGoroutines(nowMinTrim);
            goThreads(nowMinTrim);
            etcdRequestDurationSeconds(nowMinTrim);
            if (conf.debug || conf.control_plane_debug) {
                Logger.println("[apiserver-process-end]", "http call to valvadex-control-plane-helper, process end time=" + DateUtil.now());
            }
        }
    }

    /**
     * Makes one HTTP call for the whole request-duration histogram and, if a response comes back,
     * sends three packs for it; on a null response nothing is sent for this metric, but the other
     * collectors still run.
     */
    private void apiserverRequestDurationSeconds(long now) {
        ApiserverRequestDurationSeconds responseData = client.execute("/apiserver-request-duration-seconds", ApiserverRequestDurationSeconds.class);
        if (responseData != null) {
            // Fetched after the response arrives, so the PCODE stamped on the packs and the OID
            // they are sent under are the current ones.
            SecurityMaster secu = SecurityMaster.getInstance();

            StatGeneralPack bucketsPack =
                    apiserverRequestDurationSecondsBucketPack(now, secu, responseData.getBuckets());
            StatGeneralPack countPack =
                    apiserverRequestDurationSecondsCountPack(now, secu, responseData.getCount());
            StatGeneralPack sumPack =
                    apiserverRequestDurationSecondsSumPack(now, secu, responseData.getSum());

            // The packs go out in the order buckets, count, sum, each serialized to bytes and
            // tagged with its own pack type.
            DataPackSender.send(secu.OID, bucketsPack.getPackType(), DataOutputX.toBytes(bucketsPack));
            DataPackSender.send(secu.OID, countPack.getPackType(), DataOutputX.toBytes(countPack));
            DataPackSender.send(secu.OID, sumPack.getPackType(), DataOutputX.toBytes(sumPack));
            if (conf.debug || conf.control_plane_debug) {
                Logger.println("[ApiserverRequestDurationSeconds]send" , "send to master success, oid=" + secu.OID);
            }
        }

    }

    /**
     * Etcd counterpart of the request-duration collector: one call, then bucket, count and sum
     * packs sent in that order when the response is not null.
     */
    private void etcdRequestDurationSeconds(long now) {
        EtcdRequestDurationSeconds responseData = client.execute("/etcd-request-duration-seconds", EtcdRequestDurationSeconds.class);
        if (responseData != null) {
            SecurityMaster secu = SecurityMaster.getInstance();

            StatGeneralPack bucketsPack =
                    etcdRequestDurationSecondsBucketPack(now, secu, responseData.getBuckets());
            StatGeneralPack countPack =
                    etcdRequestDurationSecondsCountPack(now, secu, responseData.getCount());
            StatGeneralPack sumPack =
                    etcdRequestDurationSecondsSumPack(now, secu, responseData.getSum());

            DataPackSender.send(secu.OID, bucketsPack.getPackType(), DataOutputX.toBytes(bucketsPack));
            DataPackSender.send(secu.OID, countPack.getPackType(), DataOutputX.toBytes(countPack));
            DataPackSender.send(secu.OID, sumPack.getPackType(), DataOutputX.toBytes(sumPack));
            if (conf.debug || conf.control_plane_debug) {
                Logger.println("[EtcdRequestDurationSeconds]send" , "send to master success, oid=" + secu.OID);
            }
        }
    }

    /**
     * The helper returns a JSON array with one entry per instance; the gauge values become a
     * double column next to the instance column.
     */
    private void goThreads(long now) {
        GoThreads[] responseData = client.execute("/go-threads", GoThreads[].class);
        if (responseData == null) {
            return;
        }
        SecurityMaster secu = SecurityMaster.getInstance();
        StatGeneralPack pack = new StatGeneralPack(Pack.STAT_GENERAL);
        pack.id = "kube_go_threads";
        pack.time = now;
        pack.dataStartTime = now - 60000L;
        pack.pcode = secu.PCODE;

        StringList instance = new StringList();
        DoubleList gauge = new DoubleList();
        // An empty array still yields and sends a pack with empty columns; only a null response
        // skips the send.
        for (GoThreads resData : responseData) {
            instance.add(resData.getInstance());
            gauge.add(resData.getGauge());
        }
        pack.put("instance", instance);
        pack.put("gauge", gauge);
        DataPackSender.send(secu.OID, pack.getPackType(), DataOutputX.toBytes(pack));
        if (conf.debug || conf.control_plane_debug) {
            Logger.println("[GoThreads[]]send" , "send to master success, oid=" + secu.OID);
        }
    }

    /**
     * Same shape as goThreads; each float gauge is widened to a double when added.
     */
    private void goGoroutines(long now) {
        GoGoroutines[] responseData = client.execute("/go-goroutines", GoGoroutines[].class);
        if (responseData == null) {
            return;
        }
        SecurityMaster secu = SecurityMaster.getInstance();
        StatGeneralPack pack = new StatGeneralPack(Pack.STAT_GENERAL);
        pack.id = "kube_go_goroutines";
        pack.time = now;
        pack.dataStartTime = now - 60000L;
        pack.pcode = secu.PCODE;

        StringList instance = new StringList();
        DoubleList gauge = new DoubleList();
        for (GoGoroutines resData : responseData) {
            instance.add(resData.getInstance());
            gauge.add(resData.getGauge());
        }
        pack.put("instance", instance);
        pack.put("gauge", gauge);
        DataPackSender.send(secu.OID, pack.getPackType(), DataOutputX.toBytes(pack));
        if (conf.debug || conf.control_plane_debug) {
            Logger.println("[GoGoroutines[]]send" , "send to master success, oid=" + secu.OID);
        }
    }

    /**
     * Sends one row per instance and audit level, with the counter column holding each row's
     * counter value.
     */
    private void apiserverAuditLevelTotal(long now) throws IOException {
        ApiserverAuditLevelTotal[] responseData = client.execute("/apiserver-audit-level-total", ApiserverAuditLevelTotal[].class);
        if (responseData == null) {
            return;
        }
        SecurityMaster secu = SecurityMaster.getInstance();
        StatGeneralPack pack = new StatGeneralPack(Pack.STAT_GENERAL);
        pack.id = "kube_apiserver_audit_level_total";
        pack.time = now;
        pack.dataStartTime = now - 60000L;
        pack.pcode = secu.PCODE;

        StringList level = new StringList();
        StringList instance = new StringList();
        DoubleList counter = new DoubleList();
        for (ApiserverAuditLevelTotal resData : responseData) {
            instance.add(resData.getInstance());
            level.add(resData.getLevel());
            counter.add(resData.getCounter());
        }
        pack.put("instance", instance);
        pack.put("level", level);
        pack.put("counter", counter);
        DataPackSender.send(secu.OID, pack.getPackType(), DataOutputX.toBytes(pack));
        if (conf.debug || conf.control_plane_debug) {
            Logger.println("[ApiserverAuditLevelTotal[]]send" , "send to master success, oid=" + secu.OID);
        }
    }

    /**
     * One row per instance and request kind, each with its gauge value.
     */
    private void apiserverCurrentInflightRequests(long now) throws IOException {
        ApiserverCurrentInflightRequests[] responseData = client.execute("/apiserver-current-inflight-requests", ApiserverCurrentInflightRequests[].class);
        if (responseData == null) {
            return;
        }
        SecurityMaster secu = SecurityMaster.getInstance();
        StatGeneralPack pack = new StatGeneralPack(Pack.STAT_GENERAL);
        pack.id = "kube_apiserver_current_inflight_requests";
        pack.time = now;
        pack.dataStartTime = now - 60000L;
        pack.pcode = secu.PCODE;

        StringList requestKind = new StringList();
        StringList instance = new StringList();
        DoubleList gauge = new DoubleList();
        for (ApiserverCurrentInflightRequests resData : responseData) {
            requestKind.add(resData.getRequestKind());
            instance.add(resData.getInstance());
            gauge.add(resData.getGauge());
        }
        pack.put("instance", instance);
        pack.put("requestKind", requestKind);
        pack.put("gauge", gauge);
        DataPackSender.send(secu.OID, pack.getPackType(), DataOutputX.toBytes(pack));
        if (conf.debug || conf.control_plane_debug) {
            Logger.println("[ApiserverCurrentInflightRequests[]]send" , "send to master success, oid=" + secu.OID);
        }
    }

    /**
     * The widest pack: the response code plus the request labels as strings, and a counter per
     * row, all in parallel columns.
     */
    private void apiserverRequestTotal(long now) throws IOException {
        ApiserverRequestTotal[] responseData = client.execute("/apiserver-request-total", ApiserverRequestTotal[].class);
        if (responseData == null) {
            return;
        }
        SecurityMaster secu = SecurityMaster.getInstance();
        StatGeneralPack pack = new StatGeneralPack(Pack.STAT_GENERAL);
        pack.id = "kube_apiserver_request_total";
        pack.time = now;
        pack.dataStartTime = now - 60000L;
        pack.pcode = secu.PCODE;

        StringList code = new StringList();
        StringList component = new StringList();
        StringList dryRun = new StringList();
        StringList group = new StringList();
        StringList resource = new StringList();
        StringList scope = new StringList();
        StringList subresource = new StringList();
        StringList verb = new StringList();
        StringList version = new StringList();
        StringList instance = new StringList();
        DoubleList counter = new DoubleList();

        for(ApiserverRequestTotal resData : responseData) {
            code.add(resData.getCode());
            component.add(resData.getComponent());
            dryRun.add(resData.getDryRun());
            group.add(resData.getGroup());
            resource.add(resData.getResource());
            scope.add(resData.getScope());
            subresource.add(resData.getSubresource());
            verb.add(resData.getVerb());
            version.add(resData.getVersion());
            instance.add(resData.getInstance());
            counter.add(resData.getCounter());
        }
        pack.put("code", code);
        pack.put("component", component);
        pack.put("dryRun", dryRun);
        pack.put("group", group);
        pack.put("resource", resource);
        pack.put("scope", scope);
        pack.put("subresource", subresource);
        pack.put("verb", verb);
        pack.put("version", version);
        pack.put("instance", instance);
        pack.put("counter", counter);

        DataPackSender.send(secu.OID, pack.getPackType(), DataOutputX.toBytes(pack));
        if (conf.debug || conf.control_plane_debug) {
            Logger.println("[ApiserverRequestTotal[]]send" , "send to master success, oid=" + secu.OID);
        }
    }



    /**
     * Holder idiom: the JVM creates INSTANCE when this class is first used, which happens only
     * inside getInstance(), so creation is lazy and happens once even with concurrent callers.
     */
    private static class ApiserverMetricsHandlerHolder {
        private static final ApiserverMetricsHandler INSTANCE = new ApiserverMetricsHandler();
    }

}
