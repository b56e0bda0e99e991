package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A typed value of the binary format. DataOutputX writes getValueType() before the body, and
 * create rebuilds the concrete value from that type when reading.
 */
public abstract class Value {
	public static final byte BOOLEAN = 10;
	public static final byte DECIMAL = 20;
	public static final byte INT = 21;
	public static final byte LONG = 22;
	public static final byte FLOAT = 30;
	public static final byte DOUBLE = 40;
	public static final byte TEXT = 50;
	public static final byte BLOB = 60;
	public static final byte LIST = 70;
	public static final byte MAP = 80;

	public abstract byte getValueType();

	public abstract void write(DataOutputX out);

	public abstract void read(DataInputX in);

	/** The plain Java form: a Number, String, Boolean, byte[], List or Map. */
	public abstract Object toObject();

	@Override
	public String toString() {
		return String.valueOf(toObject());
	}

	public static Value create(byte type) {
		switch (type) {
		case BOOLEAN:
			return new BooleanValue();
		case DECIMAL:
			return new DecimalValue();
		case INT:
			return new IntValue();
		case LONG:
			return new LongValue();
		case FLOAT:
			return new FloatValue();
		case DOUBLE:
			return new DoubleValue();
		case TEXT:
			return new TextValue();
		case BLOB:
			return new BlobValue();
		case LIST:
			return new ListValue();
		case MAP:
			return new MapValue();
		default:
			throw new IllegalArgumentException("unknown value type " + type);
		}
	}
}
