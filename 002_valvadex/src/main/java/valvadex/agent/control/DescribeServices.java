/*
 * Fills service descriptions into the request pack through KubernetesAPIHelper; any exception is
 * printed and the same pack is returned to the caller.
 */
package valvadex.agent.control;

import valvadex.agent.control.kube.IKubeAction;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.lang.pack.ParamPack;

public class DescribeServices implements IKubeAction {
    @Override
    public ParamPack process(ParamPack p) {
        try {
            KubernetesAPIHelper.getInstance().populateDescribeService(p);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return p;
    }
}
