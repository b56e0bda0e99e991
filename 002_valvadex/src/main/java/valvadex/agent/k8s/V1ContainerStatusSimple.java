/*
 * Keeps only the container ID from a Kubernetes client V1ContainerStatus, copied once at
 * construction.
 */
package valvadex.agent.k8s;

import io.kubernetes.client.openapi.models.V1ContainerStatus;

public class V1ContainerStatusSimple {

    private String cid;

    public V1ContainerStatusSimple(V1ContainerStatus containerStatus) {
        this.cid = containerStatus.getContainerID();
    }

    public String getContainerID() {
        return cid;
    }
}
