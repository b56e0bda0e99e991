/*
 * Keeps only the kind and name of a Kubernetes V1OwnerReference, copied at construction, so later
 * changes to that reference are not seen here.
 */
package valvadex.agent.k8s;

import io.kubernetes.client.openapi.models.V1OwnerReference;

public class V1OwnerReferenceSimple {

    private String kind;
    private String name;

    public V1OwnerReferenceSimple(V1OwnerReference ref) {
        this.kind = ref.getKind();
        this.name = ref.getName();
    }

    public String getKind(){
        return this.kind;
    }

    public String getName(){
        return this.name;
    }
}
