package valvadex.agent.k8s.controlplane.apiserver;

import com.fasterxml.jackson.annotation.JsonAlias;

/**
 * One sum row of the etcd request duration histogram. Jackson sets the private fields that the getters expose.
 */
public class EtcdRequestDurationSecondsSum {

    private String operation;
    private String type;
    private String instance;
    @JsonAlias("sample_sum")
    private Double sampleSum;

    public String getOperation() {
        return operation;
    }

    public String getType() {
        return type;
    }

    public String getInstance() {
        return instance;
    }

    public Double getSampleSum() {
        return sampleSum;
    }
}
