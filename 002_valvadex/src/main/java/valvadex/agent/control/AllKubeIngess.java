/*
 * IKubeAction that fills the incoming ParamPack with ingress data through KubernetesAPIHelper and
 * returns the same pack whether or not that call threw.
 */
package valvadex.agent.control;

import valvadex.agent.control.kube.IKubeAction;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.lang.pack.ParamPack;

public class AllKubeIngess implements IKubeAction{
	public AllKubeIngess() {
		
	}
	@Override
	public ParamPack process(ParamPack p) {
		try {
			KubernetesAPIHelper.getInstance().populateIngress(p);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return p;
	}
}
