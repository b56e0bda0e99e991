/*
 * Runs a daemon thread that, once a day shortly after midnight in a configured time zone, asks
 * KubernetesAPIHelper to send manifests of many Kubernetes object kinds. getInstance creates and
 * starts the single thread on first use. run then polls every count_interval, and process compares
 * the clock with midnightMillis, the next midnight computed from a Calendar in the configured
 * zone. When that deadline passes, the next midnight is computed before sending, so each night
 * triggers one send. Nothing runs if store_k8s_object_manifest_enabled is false.
 */
package valvadex.agent.data;

import java.util.Calendar;
import java.util.TimeZone;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfThread;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.confbase.core.ConfigManager;
import valvadex.lang.value.MapValue;
import valvadex.util.ThreadUtil;

public class ObjectManifestSender extends Thread {

    final Configure conf = Configure.getInstance();

    private static ObjectManifestSender instance = null;

    /**
     * Synchronized so that concurrent first calls create and start only one thread.
     */
    public static synchronized ObjectManifestSender getInstance() {
        if (instance == null) {
            instance = new ObjectManifestSender();
            instance.setDaemon(true);
            instance.start();
            ConfThread.valvadex(instance);
        }
        return instance;
    }

    private int logErrorLimitCount = 10;
    private boolean timeZoneLogged = false;
    private final KubernetesAPIHelper kubeAPIHelper = KubernetesAPIHelper.getInstance();
    private final String timezone = Configure.getInstance().store_k8s_object_manifest_timezone;
    /**
     * TimeZone.getTimeZone returns GMT for an ID it does not recognize, and
     * createCustomTimeZoneCalendar relies on that.
     */
    private TimeZone userTimeZone = TimeZone.getTimeZone(timezone);
    /**
     * Must stay declared after timezone and userTimeZone, because its initializer reads them
     * through createCustomTimeZoneCalendar; placed earlier, timezone would still be null.
     */
    private long midnightMillis = getMidnightCalendarForNextDay();

    private Calendar createCustomTimeZoneCalendar() {
        // A configured ID other than GMT that still resolved to GMT was not recognized, so UTC is
        // used instead. The field itself is replaced, so later calls also use UTC.
        if (!timezone.equals("GMT")) {
            if ("GMT".equals(userTimeZone.getID())) {
                userTimeZone = TimeZone.getTimeZone("UTC");
            }
        }
        if (!timeZoneLogged) {
            Logger.println("store_k8s_object_manifest_timezone", timezone);
            Logger.println("ObjectManifestSender.userTimeZone", userTimeZone.getID());
            timeZoneLogged = true;
        }
        return Calendar.getInstance(userTimeZone);
    }

    /**
     * Example: at 22:30 on one day in the zone, one day is added and the time fields cleared,
     * giving 00:00:00.000 of the following day as epoch milliseconds.
     */
    private long getMidnightCalendarForNextDay() {
        Calendar midnight = createCustomTimeZoneCalendar();
        midnight.add(Calendar.DATE, 1);  // Add one day for next day
        midnight.set(Calendar.HOUR_OF_DAY, 0);   // Set hour to 00:00
        midnight.set(Calendar.MINUTE, 0);        // Set minute to 00 minutes
        midnight.set(Calendar.SECOND, 0);        // Set seconds to 00 seconds
        midnight.set(Calendar.MILLISECOND, 0);   // Set milliseconds to 00 millis
        return midnight.getTimeInMillis();
    }

    @Override
    public void run() {
        // When the feature is disabled, run returns and the thread ends.
        if (!conf.store_k8s_object_manifest_enabled) return;
        // In debug mode, manifests are sent once at start without waiting for midnight.
        if (Configure.getInstance().debug) {
            sendObjectManifests();
        }
        while (true) {
            ThreadUtil.sleep(conf.count_interval);
            process();
        }
    }

    private boolean leftTimeLogged = false;
    public void process() {
        // getTimeInMillis gives epoch time whatever the zone; the zone only decides where
        // midnightMillis falls.
        long currentTime = createCustomTimeZoneCalendar().getTimeInMillis();
        if (!leftTimeLogged) {
            Logger.println("ObjectManifestSender.left_time_ms_before_send", String.valueOf(midnightMillis - currentTime));
            leftTimeLogged = true;
        }
        // send only once 5 seconds have passed after midnight
        long delayAfterMidnight = 1000 * 5;
        // Example: with midnight at M, a poll at M+3000 waits and a poll at M+6000 sends. Because
        // the next midnight is computed first, a later poll in the same night finds a deadline a
        // day away.
        if (currentTime >= midnightMillis + delayAfterMidnight) {
            midnightMillis = getMidnightCalendarForNextDay();
            sendObjectManifests();
            leftTimeLogged = false;
        }
    }

    /**
     * Namespace-scoped kinds get the namespace lookup, read fresh from config on each run;
     * cluster-scoped kinds take no argument. A Throwable from any call skips all later kinds in
     * that run, and at most 10 such errors are logged over the thread's life.
     */
    private void sendObjectManifests() {
        try {
            MapValue namespaceLookup = ConfigManager.getInstance().readConfig(Configure.getInstance().kube_namespace_config_name);
            kubeAPIHelper.sendServicesManifest(namespaceLookup);
            kubeAPIHelper.sendCronJobManifest(namespaceLookup);
            kubeAPIHelper.sendDaemonSetManifest(namespaceLookup);
            kubeAPIHelper.sendPodManifest(namespaceLookup);
            kubeAPIHelper.sendDeploymentManifest(namespaceLookup);
            kubeAPIHelper.sendJobManifest(namespaceLookup);
            kubeAPIHelper.sendReplicaSetManifest(namespaceLookup);
            kubeAPIHelper.sendReplicationControllerManifest(namespaceLookup);
            kubeAPIHelper.sendStatefulSetManifest(namespaceLookup);
            kubeAPIHelper.sendIngressManifest(namespaceLookup);
            kubeAPIHelper.sendConfigMapManifest(namespaceLookup);
            kubeAPIHelper.sendPersistentVolumeManifest(namespaceLookup);
            kubeAPIHelper.sendPersistentVolumeClaimManifest(namespaceLookup);
            kubeAPIHelper.sendStorageClassManifest(namespaceLookup);
            kubeAPIHelper.sendClusterRoleBindingManifest();
            kubeAPIHelper.sendClusterRoleManifest();
            kubeAPIHelper.sendCustomResourceDefinitionManifest();
            kubeAPIHelper.sendCustomResourceManifest();
            kubeAPIHelper.sendNodeManifest();
            kubeAPIHelper.sendRoleManifest(namespaceLookup);
            kubeAPIHelper.sendServiceAccountManifest(namespaceLookup);
        } catch (Throwable e) {
            if (logErrorLimitCount > 0) {
                logErrorLimitCount--;
                Logger.println("ObjectManifestSender", 0, e.getMessage(), e);
            }
        }
    }
}
