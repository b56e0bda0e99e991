/*
 * Reads primitives, length-prefixed bytes and text, values and packs from a byte array or a
 * stream, in the order DataOutputX wrote them. Values and packs are read type first; the matching
 * class then reads its own body through this same reader.
 */
package valvadex.io;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import valvadex.lang.pack.Pack;
import valvadex.lang.value.Value;

/**
 * Big-endian binary reader, the counterpart of DataOutputX. I/O errors and a short stream become
 * DataIOException.
 */
public class DataInputX implements Closeable {
	private final DataInputStream in;

	public DataInputX(byte[] b) {
		this(new ByteArrayInputStream(b));
	}

	public DataInputX(InputStream is) {
		this.in = new DataInputStream(is);
	}

	public byte readByte() {
		try {
			return in.readByte();
		} catch (IOException e) {
			throw new DataIOException("readByte", e);
		}
	}

	public short readShort() {
		try {
			return in.readShort();
		} catch (IOException e) {
			throw new DataIOException("readShort", e);
		}
	}

	public int readUnsignedShort() {
		// The mask keeps the 16 bits without a sign: the bytes FF FE read as the short -2, and
		// this returns 65534.
		return readShort() & 0xffff;
	}

	public int readInt() {
		try {
			return in.readInt();
		} catch (IOException e) {
			throw new DataIOException("readInt", e);
		}
	}

	public long readLong() {
		try {
			return in.readLong();
		} catch (IOException e) {
			throw new DataIOException("readLong", e);
		}
	}

	public float readFloat() {
		return Float.intBitsToFloat(readInt());
	}

	public double readDouble() {
		return Double.longBitsToDouble(readLong());
	}

	public boolean readBoolean() {
		// Any nonzero byte reads as true.
		return readByte() != 0;
	}

	public byte[] read(int len) {
		byte[] b = new byte[len];
		try {
			// readFully waits for all len bytes; a stream that ends sooner throws EOFException,
			// which is wrapped here as DataIOException.
			in.readFully(b);
		} catch (IOException e) {
			throw new DataIOException("read", e);
		}
		return b;
	}

	/** Bytes written by writeIntBytes; a length above max is refused. */
	public byte[] readIntBytes(int max) {
		int len = readInt();
		// A negative length is refused too, so new byte[len] never receives one.
		if (len < 0 || len > max)
			throw new DataIOException("invalid length " + len, null);
		return read(len);
	}

	public byte[] readIntBytes() {
		return readIntBytes(Integer.MAX_VALUE);
	}

	public String readText() {
		return new String(readIntBytes(), StandardCharsets.UTF_8);
	}

	public Value readValue() {
		// The type byte picks the Value class, and that class then reads its own body.
		Value v = Value.create(readByte());
		v.read(this);
		return v;
	}

	/** Rebuilds the concrete pack from the type written before its body. */
	public Pack readPack() {
		Pack p = Pack.create(readShort());
		p.read(this);
		return p;
	}

	public static int toInt(byte[] b, int pos) {
		// Big-endian: the bytes 00 00 01 02 starting at pos give 258. pos+3 must lie inside b.
		return ((b[pos] & 0xff) << 24) | ((b[pos + 1] & 0xff) << 16) | ((b[pos + 2] & 0xff) << 8) | (b[pos + 3] & 0xff);
	}

	public static byte[] get(byte[] b, int pos, int len) {
		byte[] out = new byte[len];
		System.arraycopy(b, pos, out, 0, len);
		return out;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
