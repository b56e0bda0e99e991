/*
 * Reads a pod name, a tail line count and an optional 'since' value from the request pack, then
 * asks the shared helper for that pod's latest log. The result goes under 'logs' only when the
 * helper returns one.
 */
package valvadex.agent.control.kube;

import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.MapValue;
import valvadex.util.CastUtil;

public class GetLastLog implements IKubeAction {
    @Override
    public ParamPack process(ParamPack pack) {
        try {

            String podname = pack.getText("podname");
            int taillines = CastUtil.cint(pack.getText("taillines"));
            // Stays null when the pack has no 'since' key, so no time bound is passed to the
            // helper.
            Integer sinceSeconds = null;
            if (pack.containsKey("since")) {
                sinceSeconds = pack.getInt("since");
            }

            MapValue ret = KubernetesAPIHelper.getInstance().getPodLastLog(podname, taillines, sinceSeconds);

            if (ret != null) {
                pack.put("logs", ret);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return pack;
    }
}
