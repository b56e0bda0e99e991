/*
 * Holds a job's name and the name and kind of its owner, exported as a MapValue with the same
 * keys. Only jobName is set by the constructor.
 */
package valvadex.agent.util;

import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;

public class JobParent {
	public String jobName;
	public String parentName;
	public String parentKind;

	public JobParent(String jobName) {
		this.jobName = jobName;
	}

	public Value toMapValue() {
		MapValue m = new MapValue();
		m.put("jobName", jobName);
		m.put("parentName", parentName);
		m.put("parentKind", parentKind);
		return m;
	}
}
