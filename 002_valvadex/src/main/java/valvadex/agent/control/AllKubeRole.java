/*
 * IKubeAction that fills the given ParamPack with role data via KubernetesAPIHelper and returns
 * that pack, printing stack traces on failure.
 */
package valvadex.agent.control;

import valvadex.agent.control.kube.IKubeAction;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.lang.pack.ParamPack;

public class AllKubeRole implements IKubeAction{
	public AllKubeRole() {
		
	}
	@Override
	public ParamPack process(ParamPack p) {
		try {
			KubernetesAPIHelper.getInstance().populateRole(p);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return p;
	}
}
