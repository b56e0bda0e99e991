/*
 * IKubeAction that fills the incoming ParamPack with cluster role data from KubernetesAPIHelper
 * and returns the same pack even when that call fails.
 */
package valvadex.agent.control;

import valvadex.agent.control.kube.IKubeAction;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.lang.pack.ParamPack;

public class AllKubeClusterRole implements IKubeAction{
	public AllKubeClusterRole() {
		
	}
	@Override
	public ParamPack process(ParamPack p) {
		try {
			KubernetesAPIHelper.getInstance().populateClusterRole(p);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return p;
	}
}
