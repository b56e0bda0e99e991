/*
 * IKubeAction that logs a start line, has KubernetesAPIHelper fill the given ParamPack with job
 * data, and returns that pack even when filling fails.
 */
package valvadex.agent.control;

import valvadex.agent.Logger;
import valvadex.agent.control.kube.IKubeAction;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.lang.pack.ParamPack;

public class AllKubeJOB implements IKubeAction{
	public AllKubeJOB() {
		
	}
	@Override
	public ParamPack process(ParamPack p) {
		try {
			Logger.println("[AllKubeJOB] Starting Kube Job");
			KubernetesAPIHelper.getInstance().populateJOB(p);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return p;
	}
}
