/*
 * Refreshes the persistent volume cache every 30 seconds from one background thread. The thread is
 * started by the first getInstance call, waits for configuration init, and is not gated by any
 * collect flag. Failures are logged and the loop keeps going.
 */
package valvadex.agent.scraper;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.util.ThreadUtil;

public class ScraperPersistentVolume extends Thread {
    private static final String KUBERNETES_SCRAPER_PERSISTENT_VOLUME_TEXT = "KubernetesScraperPersistentVolume";
    private static ScraperPersistentVolume instance = null;

    private ScraperPersistentVolume() {
    }

    /**
     * The thread starts on the first call; synchronized ensures concurrent first calls start only
     * one.
     */
    public static synchronized ScraperPersistentVolume getInstance() {
        if (instance == null) {
            instance = new ScraperPersistentVolume();
            instance.setName(KUBERNETES_SCRAPER_PERSISTENT_VOLUME_TEXT);
            instance.start();
        }
        return instance;
    }

    @Override
    public void run() {
        Configure conf = Configure.getInstance();
        // Blocking here keeps the first populate from running before configuration values are
        // loaded.
        conf.waitForInit();
        while (true) {
            try {
                KubernetesAPIHelper.getInstance().populatePersistentVolumeCache();

                // The sleep sits inside try, so on an exception the catch sleeps as long before
                // the next attempt.
                ThreadUtil.sleep(30000);
            } catch (Exception e) {
                Logger.println(KUBERNETES_SCRAPER_PERSISTENT_VOLUME_TEXT, e);
                ThreadUtil.sleep(30000);
            }
        }
    }
}
