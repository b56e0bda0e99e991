package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class BlobValue extends Value {
	public byte[] value;

	public BlobValue() {
	}

	public BlobValue(byte[] value) {
		this.value = value;
	}

	@Override
	public byte getValueType() {
		return BLOB;
	}

	@Override
	public void write(DataOutputX out) {
		out.writeIntBytes(value);
	}

	@Override
	public void read(DataInputX in) {
		value = in.readIntBytes();
	}

	@Override
	public Object toObject() {
		return value;
	}
}
