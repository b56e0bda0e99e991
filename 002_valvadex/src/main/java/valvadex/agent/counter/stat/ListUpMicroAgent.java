/*
 * Stat task whose process call returns at once, leaving the pack untouched.
 */
package valvadex.agent.counter.stat;

import valvadex.agent.counter.IStatTask;
import valvadex.lang.pack.KubeMasterStatPack;

public class ListUpMicroAgent implements IStatTask {

	@Override
	public void process(KubeMasterStatPack pack) {
		return;
	}
}
