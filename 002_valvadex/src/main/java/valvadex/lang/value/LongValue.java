package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class LongValue extends Value {
	public long value;

	public LongValue() {
	}

	public LongValue(long value) {
		this.value = value;
	}

	@Override
	public byte getValueType() {
		return LONG;
	}

	@Override
	public void write(DataOutputX out) {
		out.writeLong(value);
	}

	@Override
	public void read(DataInputX in) {
		value = in.readLong();
	}

	@Override
	public Object toObject() {
		return value;
	}
}
