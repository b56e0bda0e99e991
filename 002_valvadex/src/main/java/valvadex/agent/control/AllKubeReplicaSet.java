/*
 * IKubeAction that asks KubernetesAPIHelper to fill the passed ParamPack with replica set data and
 * returns the same pack even on failure.
 */
package valvadex.agent.control;

import valvadex.agent.control.kube.IKubeAction;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.lang.pack.ParamPack;

public class AllKubeReplicaSet implements IKubeAction{
	public AllKubeReplicaSet() {
		
	}
	@Override
	public ParamPack process(ParamPack p) {
		try {
			KubernetesAPIHelper.getInstance().populateReplicaset(p);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return p;
	}
}
