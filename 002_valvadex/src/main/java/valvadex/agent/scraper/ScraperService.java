/*
 * Keeps one background thread running a watch-based population of the service cache. The watch is
 * restarted after a 100 ms pause each time the call returns or throws.
 */
package valvadex.agent.scraper;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.util.ThreadUtil;

public class ScraperService extends Thread {
    private static ScraperService instance = null;
    private static final String KUBERNETES_SCRAPER_SERVICE_TEXT = "KubernetesScraperService";



    /**
     * The first call creates, names and starts the thread; synchronized prevents duplicate threads
     * on concurrent first calls.
     */
    public static synchronized ScraperService getInstance() {
        if (instance == null) {
            instance = new ScraperService();
            instance.setName(KUBERNETES_SCRAPER_SERVICE_TEXT);
            instance.start();
        }
        return instance;
    }

    @Override
    public void run() {
        Configure conf = Configure.getInstance();
        conf.waitForInit();
        while (true) {
            // The 100 ms pause keeps a watch that ends or fails at once from spinning the loop.
            ThreadUtil.sleep(100);
            try {
                Logger.green("scraperServiceStart");
                KubernetesAPIHelper.getInstance().populateServiceCacheFromWatch();
            } catch (Exception e) {
                Logger.println(KUBERNETES_SCRAPER_SERVICE_TEXT, e);
            }
        }
    }
}
