/*
 * Keeps one background thread running a watch-based population of the endpoints cache. The watch
 * is started again whenever the call returns or throws, and a failure is logged without any
 * backoff beyond the 100 ms pause.
 */
package valvadex.agent.scraper;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.util.ThreadUtil;

public class ScraperEndpoints extends Thread {
    private static ScraperEndpoints instance = null;
    private static final String KUBERNETES_SCRAPER_ENDPOINTS_TEXT = "KubernetesScraperEndpoints";


    /**
     * The first call creates, names and starts the thread; synchronized prevents a second thread
     * on concurrent first calls.
     */
    public static synchronized ScraperEndpoints getInstance() {
        if (instance == null) {
            instance = new ScraperEndpoints();
            instance.setName(KUBERNETES_SCRAPER_ENDPOINTS_TEXT);
            instance.start();
        }
        return instance;
    }

    private ScraperEndpoints() {
    }

    @Override
    public void run() {
        Configure conf = Configure.getInstance();
        conf.waitForInit();
        while (true) {
            // Without this pause, a watch that ends or fails at once would make the loop spin at
            // full speed.
            ThreadUtil.sleep(100);
            try {
                Logger.green("scraperEndpointsStart");
                KubernetesAPIHelper.getInstance().populateEndpointsCacheFromWatch();
            } catch (Exception e) {
                Logger.println(KUBERNETES_SCRAPER_ENDPOINTS_TEXT, e);
            }
        }
    }
}
