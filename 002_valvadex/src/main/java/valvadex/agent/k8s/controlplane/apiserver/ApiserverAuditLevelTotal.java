/*
 * Holds one apiserver audit-level counter sample: the audit level, the reporting instance and the
 * counter value. Getters and setters let a JSON mapper bind fields named level, instance and
 * counter, and a missing counter stays null.
 */
package valvadex.agent.k8s.controlplane.apiserver;

public class ApiserverAuditLevelTotal {

    private String level;
    private String instance;
    private Double counter;

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public Double getCounter() {
        return counter;
    }

    public void setCounter(Double counter) {
        this.counter = counter;
    }
}
