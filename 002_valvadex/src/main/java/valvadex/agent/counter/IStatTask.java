package valvadex.agent.counter;

import valvadex.lang.pack.KubeMasterStatPack;

/**
 * Implemented by tasks that add statistics to a master stat pack each cycle.
 */
public interface IStatTask {
    public void process(KubeMasterStatPack pack);
}
