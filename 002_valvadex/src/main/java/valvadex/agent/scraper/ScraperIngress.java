/*
 * Refreshes the ingress cache every 30 seconds from one background thread. The thread starts on
 * the first getInstance call and does no work until configuration reports init.
 */
package valvadex.agent.scraper;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.util.ThreadUtil;

public class ScraperIngress extends Thread {

    private static final String KUBERNETES_SCRAPER_INGRESS_TEXT = "KubernetesScraperIngress";
    private static ScraperIngress instance = null;

    private ScraperIngress() {
    }

    /**
     * Synchronized so that concurrent first calls create and start only one thread.
     */
    public static synchronized ScraperIngress getInstance() {
        if (instance == null) {
            instance = new ScraperIngress();
            instance.setName(KUBERNETES_SCRAPER_INGRESS_TEXT);
            instance.start();
        }
        return instance;
    }

    @Override
    public void run() {
        Configure conf = Configure.getInstance();
        conf.waitForInit();
        while (true) {
            try {
                // Unlike the other scrapers, this has no config flag, so ingress is always
                // collected.
                KubernetesAPIHelper.getInstance().populateIngressCache();

                // A failed populate sleeps as long in the catch before it is retried.
                ThreadUtil.sleep(30000);
            } catch (Exception e) {
                // The exception is logged and the loop keeps going, so one failed populate never
                // ends the thread.
                Logger.println(KUBERNETES_SCRAPER_INGRESS_TEXT, e);
                ThreadUtil.sleep(30000);
            }
        }
    }
}
