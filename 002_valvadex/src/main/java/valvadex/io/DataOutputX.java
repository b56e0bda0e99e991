package valvadex.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import valvadex.lang.pack.Pack;
import valvadex.lang.value.Value;

/**
 * Big-endian binary writer. Without a stream it writes into memory (see toByteArray). Every
 * write returns this, and I/O errors become DataIOException.
 */
public class DataOutputX implements Closeable {
	private final ByteArrayOutputStream mem;
	private final DataOutputStream out;

	public DataOutputX() {
		this.mem = new ByteArrayOutputStream();
		this.out = new DataOutputStream(mem);
	}

	public DataOutputX(OutputStream os) {
		this.mem = null;
		this.out = new DataOutputStream(os);
	}

	public DataOutputX writeByte(int v) {
		try {
			out.writeByte(v);
		} catch (IOException e) {
			throw new DataIOException("writeByte", e);
		}
		return this;
	}

	public DataOutputX writeShort(int v) {
		try {
			out.writeShort(v);
		} catch (IOException e) {
			throw new DataIOException("writeShort", e);
		}
		return this;
	}

	public DataOutputX writeInt(int v) {
		try {
			out.writeInt(v);
		} catch (IOException e) {
			throw new DataIOException("writeInt", e);
		}
		return this;
	}

	public DataOutputX writeLong(long v) {
		try {
			out.writeLong(v);
		} catch (IOException e) {
			throw new DataIOException("writeLong", e);
		}
		return this;
	}

	public DataOutputX writeFloat(float v) {
		return writeInt(Float.floatToIntBits(v));
	}

	public DataOutputX writeDouble(double v) {
		return writeLong(Double.doubleToLongBits(v));
	}

	public DataOutputX writeBoolean(boolean v) {
		return writeByte(v ? 1 : 0);
	}

	public DataOutputX write(byte[] b) {
		try {
			out.write(b);
		} catch (IOException e) {
			throw new DataIOException("write", e);
		}
		return this;
	}

	/** A 4-byte length, then the bytes; null is written as length 0. */
	public DataOutputX writeIntBytes(byte[] b) {
		if (b == null)
			return writeInt(0);
		writeInt(b.length);
		return write(b);
	}

	/** UTF-8 text with a 4-byte length; null is written as the empty text. */
	public DataOutputX writeText(String s) {
		return writeIntBytes(s == null ? null : s.getBytes(StandardCharsets.UTF_8));
	}

	/** The value's type byte, then its body. */
	public DataOutputX writeValue(Value v) {
		writeByte(v.getValueType());
		v.write(this);
		return this;
	}

	/** The pack's type as a short, then its body, so DataInputX.readPack can rebuild it. */
	public DataOutputX writePack(Pack p) {
		writeShort(p.getPackType());
		p.write(this);
		return this;
	}

	public DataOutputX flush() {
		try {
			out.flush();
		} catch (IOException e) {
			throw new DataIOException("flush", e);
		}
		return this;
	}

	public byte[] toByteArray() {
		flush();
		return mem == null ? null : mem.toByteArray();
	}

	public static byte[] toBytes(Pack p) {
		return new DataOutputX().writePack(p).toByteArray();
	}

	public static byte[] toBytes(Value v) {
		return new DataOutputX().writeValue(v).toByteArray();
	}

	public static byte[] toBytes(long v) {
		return new DataOutputX().writeLong(v).toByteArray();
	}

	@Override
	public void close() throws IOException {
		out.close();
	}
}
