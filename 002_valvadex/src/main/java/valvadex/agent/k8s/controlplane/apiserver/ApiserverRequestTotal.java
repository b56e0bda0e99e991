/*
 * Each field is one label of a request counter sample, including code, plus the counter value.
 * Only dryRun has an alias, so dry_run maps onto it while every other key, counter included, must
 * match the field name.
 */
package valvadex.agent.k8s.controlplane.apiserver;

import com.fasterxml.jackson.annotation.JsonAlias;

/**
 * One row of the apiserver request counter. Jackson sets the private fields that the getters expose.
 */
public class ApiserverRequestTotal {

    private String code;
    private String component;
    @JsonAlias("dry_run")
    private String dryRun;
    private String group;
    private String resource;
    private String scope;
    private String subresource;
    private String verb;
    private String version;
    private String instance;
    /**
     * The value is a boxed Double, so a missing counter leaves it null instead of 0.
     */
    private Double counter;

    public String getCode() {
        return code;
    }

    public String getComponent() {
        return component;
    }

    public String getDryRun() {
        return dryRun;
    }

    public String getGroup() {
        return group;
    }

    public String getResource() {
        return resource;
    }

    public String getScope() {
        return scope;
    }

    public String getSubresource() {
        return subresource;
    }

    public String getVerb() {
        return verb;
    }

    public String getVersion() {
        return version;
    }

    public String getInstance() {
        return instance;
    }

    public Double getCounter() {
        return counter;
    }
}
