/*
 * Holds one etcd instance's applied-proposals gauge; EtcdMetricsHandler skips objects whose gauge
 * is null and sends the rest by instance.
 */
package valvadex.agent.k8s.controlplane.etcd;

public class EtcdServerProposalsAppliedTotal {
    private String instance;
    private Double gauge;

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
