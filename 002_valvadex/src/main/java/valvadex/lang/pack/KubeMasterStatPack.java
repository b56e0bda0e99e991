/*
 * Sends allResources after the common header as one typed value.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;

/**
 * The cluster's resource inventory, as gathered by the master agent.
 */
public class KubeMasterStatPack extends AbstractPack {
	public MapValue allResources = new MapValue();

	@Override
	public short getPackType() {
		return KUBE_MASTER_STAT;
	}

	@Override
	public void write(DataOutputX out) {
		super.write(out);
		out.writeValue(allResources);
	}

	@Override
	public void read(DataInputX in) {
		super.read(in);
		// The cast holds when the value read back is the MapValue that write put there.
		allResources = (MapValue) in.readValue();
	}
}
