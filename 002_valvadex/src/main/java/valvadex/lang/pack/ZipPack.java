/*
 * After the header come status, recordCount and records as a length-prefixed blob. recordCount is
 * carried as given, not counted from records.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Serialized packs packed together; status names the compressor used on records.
 */
public class ZipPack extends AbstractPack {
	public byte status;
	public int recordCount;
	public byte[] records;

	@Override
	public short getPackType() {
		return ZIP;
	}

	@Override
	public void write(DataOutputX out) {
		super.write(out);
		out.writeByte(status).writeInt(recordCount).writeIntBytes(records);
	}

	@Override
	public void read(DataInputX in) {
		super.read(in);
		status = in.readByte();
		recordCount = in.readInt();
		// A null records array is written with length 0 and reads back as an empty array.
		records = in.readIntBytes();
	}
}
