/*
 * Holds a ReplicaSet's name and the name and kind of its owner, exported as a MapValue with the
 * same keys. Only replicaSetName is set by the constructor.
 */
package valvadex.agent.util;

import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;

public class ReplicaSetParent {
	public String replicaSetName;
	public String parentName;
	public String parentKind;

	public ReplicaSetParent(String replicaSetName) {
		this.replicaSetName = replicaSetName;
	}

	public Value toMapValue() {
		MapValue m = new MapValue();
		m.put("replicaSetName", replicaSetName);
		m.put("parentName", parentName);
		m.put("parentKind", parentKind);
		return m;
	}
}
