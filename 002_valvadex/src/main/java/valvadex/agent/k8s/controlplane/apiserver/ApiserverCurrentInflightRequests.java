/*
 * Holds one apiserver in-flight request gauge sample: the request kind, the reporting instance and
 * the gauge value. A missing gauge stays null.
 */
package valvadex.agent.k8s.controlplane.apiserver;

import com.fasterxml.jackson.annotation.JsonAlias;

public class ApiserverCurrentInflightRequests {

    /**
     * On reading, Jackson also accepts JSON field request_kind for this property; written JSON
     * still uses requestKind.
     */
    @JsonAlias("request_kind")
    private String requestKind;
    private String instance;
    private Double gauge;

    public String getRequestKind() {
        return requestKind;
    }

    public void setRequestKind(String requestKind) {
        this.requestKind = requestKind;
    }

    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public Double getGauge() {
        return gauge;
    }

    public void setGauge(Double gauge) {
        this.gauge = gauge;
    }
}
