/*
 * IKubeAction that fills the given ParamPack with custom resource definitions via
 * KubernetesAPIHelper and returns the same pack, with failures only printed to the error stream.
 */
package valvadex.agent.control;

import valvadex.agent.control.kube.IKubeAction;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.lang.pack.ParamPack;

public class AllKubeCustomResourceDefinition implements IKubeAction{
	public AllKubeCustomResourceDefinition() {
		
	}
	@Override
	public ParamPack process(ParamPack p) {
		try {
			KubernetesAPIHelper.getInstance().populateCustomResourceDefinition(p);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return p;
	}
}
