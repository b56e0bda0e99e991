/*
 * Runs one background thread that repeatedly populates custom resource definitions through the
 * Kubernetes helper, then marks the definition listing finished. Setting that flag is what
 * releases the custom-resource scraper from its 1 second wait. The flag is set only when a
 * populate returns normally; a thrown exception skips it, and the pass is retried after
 * collect_crd_interval.
 */
package valvadex.agent.scraper;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.util.ThreadUtil;

public class ScraperCustomResourceDefinitions extends Thread{

    private static final String KUBERNETES_CUSTOM_RESOURCE_DEFINITION_TEXT = "KubernetesScraperCustomResourceDefinitions";
    private static ScraperCustomResourceDefinitions instance = null;

    private ScraperCustomResourceDefinitions() {
    }

    /**
     * The first call creates and starts the thread; synchronized keeps concurrent first calls from
     * starting it twice.
     */
    public static synchronized ScraperCustomResourceDefinitions getInstance() {
        if (instance == null) {
            instance = new ScraperCustomResourceDefinitions();
            instance.setName(KUBERNETES_CUSTOM_RESOURCE_DEFINITION_TEXT);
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
                // While this is off the finished flag is never set, so the custom-resource scraper
                // keeps polling every second.
                if (Configure.getInstance().collect_crd == false) {
                    ThreadUtil.sleep(60000);
                    continue;
                }

                KubernetesAPIHelper.getInstance().populateCustomResourceDefinition();
                // This runs after the populate, so waiting code never sees the flag before
                // definitions are in the cache.
                KubernetesAPIHelper.getInstance().setIsListAllCrdFinished(true);
                ThreadUtil.sleep(Configure.getInstance().collect_crd_interval);
            } catch (Exception e) {
                Logger.println(KUBERNETES_CUSTOM_RESOURCE_DEFINITION_TEXT, e);
                ThreadUtil.sleep(Configure.getInstance().collect_crd_interval);
            }
        }
    }
}
