/*
 * IKubeAction that asks KubernetesAPIHelper to fill the given ParamPack with cluster role
 * bindings, then returns that pack whether or not the call threw.
 */
package valvadex.agent.control;

import valvadex.agent.control.kube.IKubeAction;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.lang.pack.ParamPack;

public class AllKubeClusterRoleBinding implements IKubeAction{
	public AllKubeClusterRoleBinding() {
		
	}
	@Override
	public ParamPack process(ParamPack p) {
		try {
			KubernetesAPIHelper.getInstance().populateClusterRoleBinding(p);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return p;
	}
}
