/*
 * IKubeAction that fills the given ParamPack with autoscaler data via KubernetesAPIHelper and
 * returns that pack, printing stack traces on failure.
 */
package valvadex.agent.control;

import valvadex.agent.control.kube.IKubeAction;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.lang.pack.ParamPack;

public class AllKubeHpa implements IKubeAction{
	public AllKubeHpa() {
		
	}
	@Override
	public ParamPack process(ParamPack p) {
		try {
			KubernetesAPIHelper.getInstance().populateHpa(p);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return p;
	}
}
