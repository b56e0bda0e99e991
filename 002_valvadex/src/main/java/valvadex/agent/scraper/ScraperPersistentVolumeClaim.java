/*
 * Runs one thread that watches persistent volume claims through the Kubernetes helper, but only
 * once the helper reports the pod listing finished. Before each watch starts, it clears the
 * helper's claim-listing-finished flag, and it starts the watch again whenever the call returns or
 * throws.
 */
package valvadex.agent.scraper;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.util.ThreadUtil;

public class ScraperPersistentVolumeClaim extends Thread {
    private static final String KUBERNETES_SCRAPER_PERSISTENT_VOLUME_CLAIM_TEXT = "KubernetesScraperPersistentVolumeClaim";
    private static ScraperPersistentVolumeClaim instance = null;

    private ScraperPersistentVolumeClaim() {
    }

    /**
     * The thread starts on the first call; synchronized keeps concurrent first calls from starting
     * two.
     */
    public static synchronized ScraperPersistentVolumeClaim getInstance() {
        if (instance == null) {
            instance = new ScraperPersistentVolumeClaim();
            instance.setName(KUBERNETES_SCRAPER_PERSISTENT_VOLUME_CLAIM_TEXT);
            instance.start();
        }
        return instance;
    }

    @Override
    public void run() {
        Configure conf = Configure.getInstance();
        conf.waitForInit();
        while (true) {
            ThreadUtil.sleep(100);
            // Until pods are listed, each check costs 1.1 seconds: this 1000 ms plus the 100 ms at
            // the top of the loop.
            if (!KubernetesAPIHelper.getInstance().isListAllPodFinished()) {
                ThreadUtil.sleep(1000);
                continue;
            }
            try {
                Logger.green("scraperPersistentVolumeClaimStart");
                // Clearing the flag before each watch starts means code reading it sees the claim
                // listing as incomplete while the watch restarts.
                KubernetesAPIHelper.getInstance().setIsListAllPvcFinished(false);
                KubernetesAPIHelper.getInstance().populatePersistentVolumeClaimCacheFromWatch();
            } catch (Exception e) {
                Logger.println(KUBERNETES_SCRAPER_PERSISTENT_VOLUME_CLAIM_TEXT, e);
            }
        }
    }
}
