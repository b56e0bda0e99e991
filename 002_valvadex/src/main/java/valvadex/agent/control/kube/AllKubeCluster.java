/*
 * Passes the request pack to the shared Kubernetes helper, which fills it in place. Any exception
 * is printed, and the pack is returned either way.
 */
package valvadex.agent.control.kube;

import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.lang.pack.ParamPack;

public class AllKubeCluster implements IKubeAction {
    @Override
    public ParamPack process(ParamPack pack) {
        try {

            KubernetesAPIHelper.getInstance().populateApiResponse(pack);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return pack;
    }
}
