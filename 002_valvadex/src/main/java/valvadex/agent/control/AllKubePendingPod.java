/*
 * IKubeAction that has KubernetesAPIHelper fill the given ParamPack with pending pod data and
 * returns that pack, reporting any exception through ExceptionUtil.printStack.
 */
package valvadex.agent.control;

import valvadex.agent.control.kube.IKubeAction;
import valvadex.agent.util.ExceptionUtil;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.lang.pack.ParamPack;

public class AllKubePendingPod implements IKubeAction{
	public AllKubePendingPod() {}
	@Override
	public ParamPack process(ParamPack p) {
		try {
			KubernetesAPIHelper.getInstance().populatePendingPod(p);
		} catch (Exception e) {
			ExceptionUtil.printStack(e);
		}
		return p;
	}
}
