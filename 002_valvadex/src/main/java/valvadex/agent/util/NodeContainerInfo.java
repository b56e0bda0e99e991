/*
 * Pairs a container id, fixed at construction, with a node oid that stays 0 until setNodeOid is
 * called.
 */
package valvadex.agent.util;

public class NodeContainerInfo {
	private String containerId;
	private int nodeOid;

	public NodeContainerInfo(String coId) {
		this.containerId = coId;
	}
	public void setNodeOid(int oid) {
		this.nodeOid = oid;
	}
	public int getNodeOid() {
		return this.nodeOid;
	}
	public String getContainerId() {
		return this.containerId;
	}
}
