/*
 * IKubeAction that fills the passed ParamPack with daemon set data through KubernetesAPIHelper and
 * returns that pack even if the call fails.
 */
package valvadex.agent.control;

import valvadex.agent.control.kube.IKubeAction;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.lang.pack.ParamPack;

public class AllKubeDaemonSet implements IKubeAction {
	public AllKubeDaemonSet() {
		
	}
	@Override
	public ParamPack process(ParamPack p) {
		try {
			KubernetesAPIHelper.getInstance().populateDaemonset(p);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return p;
	}
}
