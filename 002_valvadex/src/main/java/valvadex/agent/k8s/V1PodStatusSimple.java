/*
 * Reduced copy of a V1PodStatus that holds only its container statuses, each converted to
 * V1ContainerStatusSimple in source order.
 */
package valvadex.agent.k8s;

import java.util.ArrayList;
import java.util.List;

import io.kubernetes.client.openapi.models.V1ContainerStatus;
import io.kubernetes.client.openapi.models.V1PodStatus;

/**
 * Keeps only the container statuses of a pod status.
 */
public class V1PodStatusSimple {

    private List<V1ContainerStatusSimple> containerStatuses;

    public V1PodStatusSimple(V1PodStatus status) {
        // A null source list leaves the field null, not empty, so getContainerStatuses can return
        // null.
        if (status.getContainerStatuses() != null) {
            this.containerStatuses = new ArrayList<>();
            for (V1ContainerStatus cs : status.getContainerStatuses()) {
                this.containerStatuses.add(new V1ContainerStatusSimple(cs));
            }
        }
    }

    public List<V1ContainerStatusSimple> getContainerStatuses() {
        return containerStatuses;
    }
}
