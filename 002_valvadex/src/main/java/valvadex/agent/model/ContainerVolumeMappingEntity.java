/*
 * Holds the volume-mount details of one container as a mutable bean: the container's id and name,
 * its namespace, the owning pod's uid and name, and six ListValue fields about its mounts. Every
 * field starts as null and is set through its setter. The getters return the stored reference
 * itself rather than a copy, so a caller holding a returned ListValue shares it with this object.
 * toString prints every field for logging, with unset fields shown as null.
 */
package valvadex.agent.model;

import valvadex.lang.value.ListValue;

public class ContainerVolumeMappingEntity {
    /**
     * The five String fields name the container and its pod; nothing here requires any of them to
     * be set before use.
     */
    private String containerId = null;
    private String containerName = null;
    private String namespace = null;

    private String podUid = null;
    private String podName = null;

    /**
     * Each mount attribute is kept in its own ListValue rather than in one list of mount objects;
     * this class never checks that the lists have the same length or line up entry by entry.
     */
    private ListValue volumeMountTypeList = null;
    private ListValue volumeMountNameList = null;
    private ListValue volumeMountPathList = null;
    private ListValue volumeMountSubPathList = null;
    private ListValue volumeMountIsReadOnly = null;
    private ListValue volumeMountClaimNameList = null;

    /**
     * Returns null until setContainerId has been called.
     */
    public String getContainerId() {
        return containerId;
    }

    public void setContainerId(String containerId) {
        this.containerId = containerId;
    }

    public String getContainerName() {
        return containerName;
    }

    public void setContainerName(String containerName) {
        this.containerName = containerName;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getPodUid() {
        return podUid;
    }

    public void setPodUid(String podUid) {
        this.podUid = podUid;
    }

    public String getPodName() {
        return podName;
    }

    public void setPodName(String podName) {
        this.podName = podName;
    }

    public ListValue getVolumeMountTypeList() {
        return volumeMountTypeList;
    }

    public void setVolumeMountTypeList(ListValue volumeMountTypeList) {
        this.volumeMountTypeList = volumeMountTypeList;
    }

    public ListValue getVolumeMountNameList() {
        return volumeMountNameList;
    }

    public void setVolumeMountNameList(ListValue volumeMountNameList) {
        this.volumeMountNameList = volumeMountNameList;
    }

    public ListValue getVolumeMountPathList() {
        return volumeMountPathList;
    }

    public void setVolumeMountPathList(ListValue volumeMountPathList) {
        this.volumeMountPathList = volumeMountPathList;
    }

    public ListValue getVolumeMountSubPathList() {
        return volumeMountSubPathList;
    }

    public void setVolumeMountSubPathList(ListValue volumeMountSubPathList) {
        this.volumeMountSubPathList = volumeMountSubPathList;
    }

    public ListValue getVolumeMountIsReadOnly() {
        return volumeMountIsReadOnly;
    }

    public void setVolumeMountIsReadOnly(ListValue volumeMountIsReadOnly) {
        this.volumeMountIsReadOnly = volumeMountIsReadOnly;
    }

    public ListValue getVolumeMountClaimNameList() {
        return volumeMountClaimNameList;
    }

    public void setVolumeMountClaimNameList(ListValue volumeMountClaimNameList) {
        this.volumeMountClaimNameList = volumeMountClaimNameList;
    }

    @Override
    public String toString() {
        // Strings are wrapped in single quotes and the ListValue fields are added through their
        // own toString, so a null field prints as the bare word null.
        return "ContainerVolumeMappingEntity{" +
                "containerId='" + containerId + '\'' +
                ", containerName='" + containerName + '\'' +
                ", namespace='" + namespace + '\'' +
                ", podUid='" + podUid + '\'' +
                ", podName='" + podName + '\'' +
                ", volumeMountTypeList=" + volumeMountTypeList +
                ", volumeMountNameList=" + volumeMountNameList +
                ", volumeMountPathList=" + volumeMountPathList +
                ", volumeMountSubPathList=" + volumeMountSubPathList +
                ", volumeMountIsReadOnly=" + volumeMountIsReadOnly +
                ", volumeMountClaimNameList=" + volumeMountClaimNameList +
                '}';
    }
}
