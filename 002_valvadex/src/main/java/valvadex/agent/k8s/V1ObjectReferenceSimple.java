package valvadex.agent.k8s;

/**
 * The kind, name, namespace and uid of the object an event is about.
 */
public class V1ObjectReferenceSimple {

    private String kind;
    private String name;
    private String namespace;
    private String uid;

    public V1ObjectReferenceSimple(String kind, String name, String namespace, String uid) {
        this.kind = kind;
        this.name = name;
        this.namespace = namespace;
        this.uid = uid;
    }

    public String getKind() {
        return kind;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getUid() {
        return uid;
    }
}
