/*
 * IKubeAction that fills the given ParamPack with cron job data through KubernetesAPIHelper and
 * returns that same pack, printing the stack trace on failure.
 */
package valvadex.agent.control;

import valvadex.agent.control.kube.IKubeAction;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.lang.pack.ParamPack;

public class AllKubeCRONJOB implements IKubeAction{
	public AllKubeCRONJOB() {
		
	}
	@Override
	public ParamPack process(ParamPack p) {
		try {
			KubernetesAPIHelper.getInstance().populateCronJob(p);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return p;
	}
}
