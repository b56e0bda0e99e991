package valvadex.agent.control.kube;

import valvadex.lang.pack.ParamPack;

/**
 * A Kubernetes query the server asks for by name; it fills the request pack and returns it.
 */
public interface IKubeAction {
	public ParamPack process(ParamPack pack);
}
