/*
 * IKubeAction that fills the passed ParamPack with volume claim data via KubernetesAPIHelper and
 * returns the same pack on success or failure.
 */
package valvadex.agent.control;

import valvadex.agent.control.kube.IKubeAction;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.lang.pack.ParamPack;

public class AllKubePVC implements IKubeAction {
	public AllKubePVC() {
		
	}
	@Override
	public ParamPack process(ParamPack p) {
		try {
			KubernetesAPIHelper.getInstance().populatePVC(p);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return p;
	}
}
