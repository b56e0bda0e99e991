/*
 * Reduced copy of a V1Pod that holds its metadata as V1ObjectMetaSimple and its status as
 * V1PodStatusSimple.
 */
package valvadex.agent.k8s;

import io.kubernetes.client.openapi.models.V1Pod;

/**
 * Keeps only the pod's metadata and status in their short forms.
 */
public class V1PodSimple {

    private V1ObjectMetaSimple metadata;
    private V1PodStatusSimple status;

    public V1PodSimple(V1Pod pod) {
        this.metadata = new V1ObjectMetaSimple(pod.getMetadata());
        // Only the status is checked for null. The metadata is passed straight to
        // V1ObjectMetaSimple, which reads it at once.
        this.status = pod.getStatus() == null ? null : new V1PodStatusSimple(pod.getStatus());
    }

    public V1ObjectMetaSimple getMetadata() {
        return metadata;
    }

    public V1PodStatusSimple getStatus() {
        return status;
    }
}
