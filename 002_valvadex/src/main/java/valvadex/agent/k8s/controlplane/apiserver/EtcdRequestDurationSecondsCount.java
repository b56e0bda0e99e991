package valvadex.agent.k8s.controlplane.apiserver;

import com.fasterxml.jackson.annotation.JsonAlias;

/**
 * One count row of the etcd request duration histogram. Jackson sets the private fields that the getters expose.
 */
public class EtcdRequestDurationSecondsCount {

    private String operation;
    private String type;
    private String instance;
    @JsonAlias("sample_count")
    private Double sampleCount;

    public String getOperation() {
        return operation;
    }

    public String getType() {
        return type;
    }

    public String getInstance() {
        return instance;
    }

    public Double getSampleCount() {
        return sampleCount;
    }
}
