/*
 * IKubeAction that asks KubernetesAPIHelper to fill the given ParamPack with node data and returns
 * that pack, printing failures.
 */
package valvadex.agent.control;

import valvadex.agent.control.kube.IKubeAction;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.lang.pack.ParamPack;

public class AllKubeNode implements IKubeAction{
	public AllKubeNode() {
		
	}
	@Override
	public ParamPack process(ParamPack p) {
		try {
			KubernetesAPIHelper.getInstance().populateNode(p);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return p;
	}
}
