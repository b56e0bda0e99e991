/*
 * IKubeAction that fills the supplied ParamPack with config map data through KubernetesAPIHelper
 * and returns the same pack, only printing any exception.
 */
package valvadex.agent.control;

import valvadex.agent.control.kube.IKubeAction;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.lang.pack.ParamPack;

public class AllKubeConfigMap implements IKubeAction{
	public AllKubeConfigMap() {
		
	}
	@Override
	public ParamPack process(ParamPack p) {
		try {
			KubernetesAPIHelper.getInstance().populateConfigMap(p);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return p;
	}
}
