/*
 * Carries one kube-scheduler instance's pending-pod and preemption readings for
 * KubeSchedulerMetricsHandler, which turns each object into one TagCountPack tagged by instance.
 * The fields are boxed, so each can hold null, and they have package access as well as public
 * getters and setters.
 */
package valvadex.agent.k8s.controlplane.scheduler;

public class KubeSchedulerResponse {
    /**
     * Five Double readings, each put into the pack through doubleValue().
     */
    Double pendingPodsActive;
    Double pendingPodsBackoff;
    Double pendingPodsGated;
    Double pendingPodsUnschedulable;
    Double preemptionAttemptsTotal;
    /**
     * The only Long field; the handler puts it into the pack through longValue().
     */
    Long preemptionVictimCount;
    /**
     * Used as the pack's instance tag, not as a value.
     */
    String instance;

    public Double getPendingPodsActive() {
        return pendingPodsActive;
    }

    public void setPendingPodsActive(Double pendingPodsActive) {
        this.pendingPodsActive = pendingPodsActive;
    }

    public Double getPendingPodsBackoff() {
        return pendingPodsBackoff;
    }

    public void setPendingPodsBackoff(Double pendingPodsBackoff) {
        this.pendingPodsBackoff = pendingPodsBackoff;
    }

    public Double getPendingPodsGated() {
        return pendingPodsGated;
    }

    public void setPendingPodsGated(Double pendingPodsGated) {
        this.pendingPodsGated = pendingPodsGated;
    }

    public Double getPendingPodsUnschedulable() {
        return pendingPodsUnschedulable;
    }

    public void setPendingPodsUnschedulable(Double pendingPodsUnschedulable) {
        this.pendingPodsUnschedulable = pendingPodsUnschedulable;
    }

    public Double getPreemptionAttemptsTotal() {
        return preemptionAttemptsTotal;
    }

    public void setPreemptionAttemptsTotal(Double preemptionAttemptsTotal) {
        this.preemptionAttemptsTotal = preemptionAttemptsTotal;
    }

    public Long getPreemptionVictimCount() {
        return preemptionVictimCount;
    }

    public void setPreemptionVictimCount(Long preemptionVictimCount) {
        this.preemptionVictimCount = preemptionVictimCount;
    }

    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }
}
