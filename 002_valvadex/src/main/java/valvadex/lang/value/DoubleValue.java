package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class DoubleValue extends Value {
	public double value;

	public DoubleValue() {
	}

	public DoubleValue(double value) {
		this.value = value;
	}

	@Override
	public byte getValueType() {
		return DOUBLE;
	}

	@Override
	public void write(DataOutputX out) {
		out.writeDouble(value);
	}

	@Override
	public void read(DataInputX in) {
		value = in.readDouble();
	}

	@Override
	public Object toObject() {
		return value;
	}
}
