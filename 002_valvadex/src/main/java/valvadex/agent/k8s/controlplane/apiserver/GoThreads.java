/*
 * One Go thread gauge reading for one instance; the boxed gauge is null when the JSON omits it.
 */
package valvadex.agent.k8s.controlplane.apiserver;

public class GoThreads {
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
