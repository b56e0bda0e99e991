/*
 * IKubeAction that fills the incoming ParamPack with persistent volume data through
 * KubernetesAPIHelper and returns the same pack, printing any exception's stack trace.
 */
package valvadex.agent.control;

import valvadex.agent.control.kube.IKubeAction;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.lang.pack.ParamPack;

public class AllKubePersistentVolume implements IKubeAction{
	public AllKubePersistentVolume() {
		
	}
	@Override
	public ParamPack process(ParamPack p) {
		try {
			KubernetesAPIHelper.getInstance().populatePersistentVolume(p);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return p;
	}
}
