package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * The header every agent pack carries: project code, object id and time. Subclasses write their
 * own fields after it.
 */
public abstract class AbstractPack extends Pack {
	public long pcode;
	public int oid;
	public long time;

	@Override
	public void write(DataOutputX out) {
		out.writeLong(pcode).writeInt(oid).writeLong(time);
	}

	@Override
	public void read(DataInputX in) {
		pcode = in.readLong();
		oid = in.readInt();
		time = in.readLong();
	}
}
