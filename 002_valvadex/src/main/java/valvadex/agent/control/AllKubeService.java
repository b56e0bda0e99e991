/*
 * Fills service data into the request pack through KubernetesAPIHelper; any exception is printed
 * and the same pack is returned.
 */
package valvadex.agent.control;

import valvadex.agent.control.kube.IKubeAction;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.lang.pack.ParamPack;

public class AllKubeService implements IKubeAction {

	public ParamPack process(ParamPack p) {
		try {
			KubernetesAPIHelper.getInstance().populateService(p);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return p;
	}

}
