package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class DecimalValue extends Value {
	public long value;

	public DecimalValue() {
	}

	public DecimalValue(long value) {
		this.value = value;
	}

	@Override
	public byte getValueType() {
		return DECIMAL;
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
