/*
 * One bucket row of the API server request-duration histogram, filled by Jackson from the helper's
 * JSON and read by the bucket pack builder. It carries the request labels, the instance, the le
 * bound and the cumulative count; the builder reads each getter once per row to fill its parallel
 * columns.
 */
package valvadex.agent.k8s.controlplane.apiserver;

import com.fasterxml.jackson.annotation.JsonAlias;

public class ApiserverRequestDurationSecondsBucket {
    private String component;

    /**
     * On input Jackson accepts both dry_run and the plain property name dryRun; output still uses
     * dryRun.
     */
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
     * The bucket's upper bound is kept as text, as received, rather than parsed into a number.
     */
    private String le;

    /**
     * Accepts cumulative_count or cumulativeCount; a boxed Long, so it is null when the JSON omits
     * the value.
     */
    @JsonAlias("cumulative_count")
    private Long cumulativeCount;

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public String getDryRun() {
        return dryRun;
    }

    public void setDryRun(String dryRun) {
        this.dryRun = dryRun;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getSubresource() {
        return subresource;
    }

    public void setSubresource(String subresource) {
        this.subresource = subresource;
    }

    public String getVerb() {
        return verb;
    }

    public void setVerb(String verb) {
        this.verb = verb;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getLe() {
        return le;
    }

    public void setLe(String le) {
        this.le = le;
    }

    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public Long getCumulativeCount() {
        return cumulativeCount;
    }

    public void setCumulativeCount(Long cumulativeCount) {
        this.cumulativeCount = cumulativeCount;
    }

    /**
     * For logging only; each value, null included, is printed inside single quotes, so a missing
     * label shows as 'null'.
     */
    @Override
    public String toString() {
        return "ApiserverRequestDurationSeconds{" +
                "component='" + component + '\'' +
                ", dryRun='" + dryRun + '\'' +
                ", group='" + group + '\'' +
                ", resource='" + resource + '\'' +
                ", scope='" + scope + '\'' +
                ", subresource='" + subresource + '\'' +
                ", verb='" + verb + '\'' +
                ", version='" + version + '\'' +
                ", instance='" + instance + '\'' +
                ", le='" + le + '\'' +
                ", cumulativeCount='" + cumulativeCount + '\'' +
                '}';
    }
}
