package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class TextValue extends Value {
	public String value;

	public TextValue() {
	}

	public TextValue(String value) {
		this.value = value;
	}

	@Override
	public byte getValueType() {
		return TEXT;
	}

	@Override
	public void write(DataOutputX out) {
		out.writeText(value);
	}

	@Override
	public void read(DataInputX in) {
		value = in.readText();
	}

	@Override
	public Object toObject() {
		return value;
	}
}
