package valvadex.agent.util;

import valvadex.lang.value.MapValue;

/**
 * The metrics of one node: its tags (the node name) and its fields.
 */
public class NodeStat {
	public String name;
	public MapValue fields = new MapValue();

	public MapValue[] getTagNField() {
		MapValue tags = new MapValue();
		tags.put("node", name);
		return new MapValue[] { tags, fields };
	}
}
