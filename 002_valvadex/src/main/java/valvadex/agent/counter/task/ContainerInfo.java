/*
 * Copies the cluster totals held by the shared KubeApiProxy into the count pack and turns its
 * per-image container counts into a map keyed by the image name's hash, queuing each name under
 * the same hash so the hash can be resolved to text.
 */
package valvadex.agent.counter.task;

import valvadex.agent.counter.ICounterTask;
import valvadex.agent.data.DataTextAgent;
import valvadex.lang.pack.KubeMasterCountPack;
import valvadex.util.HashUtil;
import valvadex.util.IntIntLinkedMap;
import valvadex.util.StringIntLinkedMap;

public class ContainerInfo implements ICounterTask {
	public void process(KubeMasterCountPack pack) {
		KubeApiProxy proxy = KubeApiProxy.getInstance();
		pack.total_container_num = proxy.total_container_num;
		pack.total_host_num = proxy.total_host_num;
		pack.total_service_num = proxy.total_service_num;

		StringIntLinkedMap imageCnt = proxy.imageCnt;
		pack.total_image_num = imageCnt.size();
		// A new map on each call, so an image no longer in imageCnt doesn't carry over into the
		// next pack.
		pack.image_container_num = new IntIntLinkedMap();
		for (String img : imageCnt.keyArray()) {
			int count = imageCnt.get(img);
			int img_hash = HashUtil.hash(img);
			DataTextAgent.CONTAINER_IMAGE.add(img_hash, img);
			pack.image_container_num.add(img_hash, count);
		}
	}

}
