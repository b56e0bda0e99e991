/*
 * One Go goroutine gauge reading for one instance; the gauge is a primitive float that defaults to
 * 0 when absent.
 */
package valvadex.agent.k8s.controlplane.apiserver;

public class GoGoroutines {
    private float gauge;
    private String instance;

    public float getGauge() {
        return gauge;
    }

    public void setGauge(float gauge) {
        this.gauge = gauge;
    }

    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }
}
