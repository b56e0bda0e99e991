/*
 * Holds one etcd instance's leader-changes reading, which, unlike the other etcd readings, is a
 * counter; EtcdMetricsHandler skips objects whose counter is null.
 */
package valvadex.agent.k8s.controlplane.etcd;

public class EtcdServerLeaderChangesSeenTotal {
    private Double counter;
    private String instance;

    public Double getCounter() {
        return counter;
    }

    public void setCounter(Double counter) {
        this.counter = counter;
    }

    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }
}
