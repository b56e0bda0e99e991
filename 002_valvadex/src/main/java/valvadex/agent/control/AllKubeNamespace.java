/*
 * IKubeAction that fills the given ParamPack with namespace data through KubernetesAPIHelper and
 * returns the same pack, only printing any exception.
 */
package valvadex.agent.control;

import valvadex.agent.control.kube.IKubeAction;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.lang.pack.ParamPack;

public class AllKubeNamespace implements IKubeAction{
	public AllKubeNamespace() {
		
	}
	@Override
	public ParamPack process(ParamPack p) {
		try {
			KubernetesAPIHelper.getInstance().populateNamespace(p);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return p;
	}
}
