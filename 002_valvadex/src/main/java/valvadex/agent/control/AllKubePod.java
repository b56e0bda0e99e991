/*
 * IKubeAction that fills the given ParamPack with pod data through KubernetesAPIHelper and returns
 * that pack, printing any failure.
 */
package valvadex.agent.control;

import valvadex.agent.control.kube.IKubeAction;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.lang.pack.ParamPack;

public class AllKubePod implements IKubeAction{
	public AllKubePod() {
		
	}
	@Override
	public ParamPack process(ParamPack p) {
		try {
			KubernetesAPIHelper.getInstance().populatePod(p);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return p;
	}
}
