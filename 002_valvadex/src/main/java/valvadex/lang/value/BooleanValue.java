package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class BooleanValue extends Value {
	public boolean value;

	public BooleanValue() {
	}

	public BooleanValue(boolean value) {
		this.value = value;
	}

	@Override
	public byte getValueType() {
		return BOOLEAN;
	}

	@Override
	public void write(DataOutputX out) {
		out.writeBoolean(value);
	}

	@Override
	public void read(DataInputX in) {
		value = in.readBoolean();
	}

	@Override
	public Object toObject() {
		return value;
	}
}
