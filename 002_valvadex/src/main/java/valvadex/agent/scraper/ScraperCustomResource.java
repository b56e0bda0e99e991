/*
 * Runs one background thread that, after configuration reports init, keeps refreshing custom
 * resources through the Kubernetes helper. Each pass first waits until the definition scraper has
 * marked its listing finished. It then clears the helper's custom-resource-finished flag and
 * populates, so custom resources are only listed once definitions have been listed.
 */
package valvadex.agent.scraper;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.util.ThreadUtil;

public class ScraperCustomResource extends Thread {
    private static final String KUBERNETES_CUSTOM_RESOURCE_TEXT = "KubernetesScraperCustomResource";
    private static ScraperCustomResource instance = null;

    private ScraperCustomResource() {
    }

    /**
     * The thread starts on the first call, so whoever calls first begins the scraping;
     * synchronized stops two concurrent first calls from starting two threads.
     */
    public static synchronized ScraperCustomResource getInstance() {
        if (instance == null) {
            instance = new ScraperCustomResource();
            instance.setName(KUBERNETES_CUSTOM_RESOURCE_TEXT);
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
                // While collection is off, the flag is rechecked once a minute, so switching it on
                // can take up to about 60 seconds to show.
                if (Configure.getInstance().collect_cr == false) {
                    ThreadUtil.sleep(60000);
                    continue;
                }

                // This flag is set by the definition scraper after its first successful pass and
                // is not reset here, so the 1 second wait only delays the earliest passes.
                if (KubernetesAPIHelper.getInstance().isListAllCrdFinished() == false) {
                    ThreadUtil.sleep(1000);
                    continue;

                }
                KubernetesAPIHelper.getInstance().setIsListAllCrFinished(false);
                KubernetesAPIHelper.getInstance().populateCustomResource();
                ThreadUtil.sleep(Configure.getInstance().collect_cr_interval);
            } catch (Exception e) {
                Logger.println(KUBERNETES_CUSTOM_RESOURCE_TEXT, e);
                ThreadUtil.sleep(Configure.getInstance().collect_cr_interval);
            }
        }
    }

}
