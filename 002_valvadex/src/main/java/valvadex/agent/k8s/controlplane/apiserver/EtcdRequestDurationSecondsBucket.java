package valvadex.agent.k8s.controlplane.apiserver;

import com.fasterxml.jackson.annotation.JsonAlias;

/**
 * One bucket row of the etcd request duration histogram. Jackson sets the private fields that the getters expose.
 */
public class EtcdRequestDurationSecondsBucket {

    private String operation;
    private String type;
    private String instance;
    private String le;
    @JsonAlias("cumulative_count")
    private Long cumulativeCount;

    public String getOperation() {
        return operation;
    }

    public String getType() {
        return type;
    }

    public String getInstance() {
        return instance;
    }

    public String getLe() {
        return le;
    }

    public Long getCumulativeCount() {
        return cumulativeCount;
    }
}
