/*
 * IKubeAction that asks KubernetesAPIHelper to fill the given ParamPack with deployment data and
 * returns the same pack, printing any exception.
 */
package valvadex.agent.control;

import valvadex.agent.control.kube.IKubeAction;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.lang.pack.ParamPack;

public class AllKubeDeployment implements IKubeAction{
	public AllKubeDeployment() {
		
	}
	@Override
	public ParamPack process(ParamPack p) {
		try {
			KubernetesAPIHelper.getInstance().populateDeployment(p);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return p;
	}
}
