/*
 * IKubeAction that has KubernetesAPIHelper fill the given ParamPack with custom resource data and
 * returns that pack, printing any exception's stack trace.
 */
package valvadex.agent.control;

import valvadex.agent.control.kube.IKubeAction;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.lang.pack.ParamPack;

public class AllKubeCustomResource implements IKubeAction{
	public AllKubeCustomResource() {
		
	}
	@Override
	public ParamPack process(ParamPack p) {
		try {
			KubernetesAPIHelper.getInstance().populateCustomResource(p);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return p;
	}
}
