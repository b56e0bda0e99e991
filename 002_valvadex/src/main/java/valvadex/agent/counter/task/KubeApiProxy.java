/*
 * Lazily created shared holder of cluster totals and per-image container counts, kept in public
 * fields that ContainerInfo copies into each count pack.
 */
package valvadex.agent.counter.task;

import valvadex.util.StringIntLinkedMap;

public class KubeApiProxy {

	private static KubeApiProxy instance;

	public int total_pod_num;
	public int total_container_num;
	public int total_host_num;
	public int total_service_num;

	public StringIntLinkedMap imageCnt = new StringIntLinkedMap();
	
	
	public static synchronized KubeApiProxy getInstance() {
		if (instance == null) {
			instance = new KubeApiProxy();

		}
		return instance;
	}

}
