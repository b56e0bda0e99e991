package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class FloatValue extends Value {
	public float value;

	public FloatValue() {
	}

	public FloatValue(float value) {
		this.value = value;
	}

	@Override
	public byte getValueType() {
		return FLOAT;
	}

	@Override
	public void write(DataOutputX out) {
		out.writeFloat(value);
	}

	@Override
	public void read(DataInputX in) {
		value = in.readFloat();
	}

	@Override
	public Object toObject() {
		return value;
	}
}
