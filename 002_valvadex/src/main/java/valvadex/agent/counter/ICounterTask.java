/*
 * Contract for a task that works on a Kubernetes master count pack.
 */
package valvadex.agent.counter;

import valvadex.lang.pack.KubeMasterCountPack;

public interface ICounterTask {
    public void process(KubeMasterCountPack pack);
}
