/*
 * Refreshes six workload caches in a fixed order from one background thread: deployments, cron
 * jobs, jobs, replica sets, daemon sets and stateful sets. Each kind is gated by its own collect
 * flag, and those flags are read fresh on every pass. The pause between passes is read once at
 * startup.
 */
package valvadex.agent.scraper;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.util.ThreadUtil;

public class ScraperWorkload extends Thread {
    private static final String KUBERNETES_SCRAPER_WORKLOAD_TEXT = "KubernetesScraperWorkload";
    private static ScraperWorkload instance = null;

    private ScraperWorkload() {
    }

    /**
     * The first call creates and starts the thread; synchronized keeps concurrent first calls from
     * starting two.
     */
    public static synchronized ScraperWorkload getInstance() {
        if (instance == null) {
            instance = new ScraperWorkload();
            instance.setName(KUBERNETES_SCRAPER_WORKLOAD_TEXT);
            instance.start();
        }
        return instance;
    }

    @Override
    public void run() {
        Configure conf = Configure.getInstance();
        conf.waitForInit();
        // The interval is read only once, so a later change to collect_workload_interval takes
        // effect only after a restart.
        int interval = conf.collect_workload_interval;
        while (true) {
            try {
                /*
                Deployment
                 */
                if (Configure.getInstance().collect_deployment) {
                    // A throw here skips the later kinds, and the whole pass is retried after
                    // the sleep in the catch.
                    KubernetesAPIHelper.getInstance().populateDeploymentCache();
                }
                /*
                Cronjob
                 */
                if (Configure.getInstance().collect_cronjob) {
                    // This kind is also skipped whenever an earlier kind in the same pass throws.
                    KubernetesAPIHelper.getInstance().populateCronJobCache();
                }

                /*
                Job
                 */
                if (Configure.getInstance().collect_job) {
                    KubernetesAPIHelper.getInstance().populateJobCache();
                }


                /*
                Replicaset
                 */
                if (Configure.getInstance().collect_replicaset) {
                    KubernetesAPIHelper.getInstance().populateReplicaSetCache();
                }


                /*
                DaemonSet
                 */
                if (Configure.getInstance().collect_daemonset) {
                    KubernetesAPIHelper.getInstance().populateDaemonSetCache();
                }


                /*
                StatefulSet
                 */
                if (Configure.getInstance().collect_statefulset) {
                    KubernetesAPIHelper.getInstance().populateStatefulSetCache();
                }

                // One sleep follows the whole pass, so a pass takes the sum of all enabled
                // populates plus this interval.
                ThreadUtil.sleep(interval);
            } catch (Exception e) {
                Logger.println(KUBERNETES_SCRAPER_WORKLOAD_TEXT, e);
                // Sleeping here too keeps a kind that keeps failing from retrying in a tight loop.
                ThreadUtil.sleep(interval);
            }
        }
    }

}
