/*
 * Holds the volume layout of one pod as a mutable bean: the pod's uid, name and namespace, the ids
 * and names of its containers, and four ListValue fields about its volumes. Every field starts as
 * null and is set through its setter. The getters return the stored reference rather than a copy.
 * toString prints every field for logging.
 */
package valvadex.agent.model;

import valvadex.lang.value.ListValue;

public class PodVolumeMappingEntity {

    private String podUid = null;
    private String podName = null;
    private String namespace = null;

    /**
     * Container names and ids are held in two separate lists; nothing here ties an entry in one to
     * the entry at the same index in the other.
     */
    private ListValue containerNameList = null;
    private ListValue containerIdList = null;

    /**
     * Volume name, type, claim name and host path each have their own list, and this class never
     * checks that the four lists have the same length.
     */
    private ListValue volumeNameList = null;
    private ListValue volumeTypeList = null;
    private ListValue volumeClaimNameList = null;
    private ListValue volumeHostPathList = null;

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

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public ListValue getContainerNameList() {
        return containerNameList;
    }

    public void setContainerNameList(ListValue containerNameList) {
        this.containerNameList = containerNameList;
    }

    public ListValue getContainerIdList() {
        return containerIdList;
    }

    public void setContainerIdList(ListValue containerIdList) {
        this.containerIdList = containerIdList;
    }

    public ListValue getVolumeNameList() {
        return volumeNameList;
    }

    public void setVolumeNameList(ListValue volumeNameList) {
        this.volumeNameList = volumeNameList;
    }

    public ListValue getVolumeTypeList() {
        return volumeTypeList;
    }

    public void setVolumeTypeList(ListValue volumeTypeList) {
        this.volumeTypeList = volumeTypeList;
    }

    public ListValue getVolumeClaimNameList() {
        return volumeClaimNameList;
    }

    public void setVolumeClaimNameList(ListValue volumeClaimNameList) {
        this.volumeClaimNameList = volumeClaimNameList;
    }

    public ListValue getVolumeHostPathList() {
        return volumeHostPathList;
    }

    public void setVolumeHostPathList(ListValue volumeHostPathList) {
        this.volumeHostPathList = volumeHostPathList;
    }

    @Override
    public String toString() {
        // Strings are quoted and the lists use their own toString, so an unset field prints as
        // null.
        return "PodVolumeMappingEntity{" +
                "podUid='" + podUid + '\'' +
                ", podName='" + podName + '\'' +
                ", namespace='" + namespace + '\'' +
                ", containerNameList=" + containerNameList +
                ", containerIdList=" + containerIdList +
                ", volumeNameList=" + volumeNameList +
                ", volumeTypeList=" + volumeTypeList +
                ", volumeClaimNameList=" + volumeClaimNameList +
                ", volumeHostPathList=" + volumeHostPathList +
                '}';
    }
}
