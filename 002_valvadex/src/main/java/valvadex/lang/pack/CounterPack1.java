/*
 * Carries pack_dropped after the common header, written and read as one long in that order.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * The agent's own counters.
 */
public class CounterPack1 extends AbstractPack {
	public long pack_dropped;

	@Override
	public short getPackType() {
		return COUNTER_1;
	}

	@Override
	public void write(DataOutputX out) {
		super.write(out);
		out.writeLong(pack_dropped);
	}

	@Override
	public void read(DataInputX in) {
		super.read(in);
		pack_dropped = in.readLong();
	}
}
