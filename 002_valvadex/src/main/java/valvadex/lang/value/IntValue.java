package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class IntValue extends Value {
	public int value;

	public IntValue() {
	}

	public IntValue(int value) {
		this.value = value;
	}

	@Override
	public byte getValueType() {
		return INT;
	}

	@Override
	public void write(DataOutputX out) {
		out.writeInt(value);
	}

	@Override
	public void read(DataInputX in) {
		value = in.readInt();
	}

	@Override
	public Object toObject() {
		return value;
	}
}
