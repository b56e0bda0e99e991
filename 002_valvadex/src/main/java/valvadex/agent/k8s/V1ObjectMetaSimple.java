/*
 * Reduced copy of a Kubernetes V1ObjectMeta. It keeps the name, the namespace and the owner
 * references, with each reference converted to V1OwnerReferenceSimple in its original order.
 */
package valvadex.agent.k8s;

import java.util.ArrayList;
import java.util.List;

import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1OwnerReference;

/**
 * Keeps only name, namespace and owner references of object metadata.
 */
public class V1ObjectMetaSimple {

    private String name;
    private String namespace;
    private List<V1OwnerReferenceSimple> ownerReferences;

    public V1ObjectMetaSimple(V1ObjectMeta meta) {
        this.name = meta.getName();
        this.namespace = meta.getNamespace();
        // When the source has no owner reference list, the field stays null rather than empty, so
        // getOwnerReferences can return null.
        if (meta.getOwnerReferences() != null) {
            this.ownerReferences = new ArrayList<>();
            for (V1OwnerReference ref : meta.getOwnerReferences()) {
                this.ownerReferences.add(new V1OwnerReferenceSimple(ref));
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    public List<V1OwnerReferenceSimple> getOwnerReferences() {
        return ownerReferences;
    }
}
