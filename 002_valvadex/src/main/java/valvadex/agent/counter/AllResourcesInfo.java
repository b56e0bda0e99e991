/*
 * Sets the stat pack's all-resources snapshot on the first call. After that, it refreshes only
 * when stat.time is at least five minutes (300000 ms) past the last refresh; calls in between do
 * not touch the snapshot.
 */
package valvadex.agent.counter;

import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.lang.pack.KubeMasterStatPack;

public class AllResourcesInfo implements IStatTask {

    private long lastUpdate = 0;

    public void process(KubeMasterStatPack stat) {
        if (lastUpdate == 0 || stat.time >= lastUpdate + 5 * 60 * 1000) {
            stat.allResources = KubernetesAPIHelper.getInstance().getAllResources();
            lastUpdate = stat.time;

        }
    }

}
