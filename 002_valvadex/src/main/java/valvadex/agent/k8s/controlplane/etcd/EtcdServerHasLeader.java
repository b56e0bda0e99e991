/*
 * Holds one etcd instance's has-leader gauge; EtcdMetricsHandler skips any object whose gauge is
 * null and pairs the rest with their instance.
 */
package valvadex.agent.k8s.controlplane.etcd;

public class EtcdServerHasLeader {
    private Double gauge;
    private String instance;

    public Double getGauge() {
        return gauge;
    }

    public void setGauge(Double gauge) {
        this.gauge = gauge;
    }

    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }
}
