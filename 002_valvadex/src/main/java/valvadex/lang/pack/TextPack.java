/*
 * Each record goes out as its type byte, its hash and a flag byte: 0 followed by the text, or 1
 * followed by the cipher and the two parameter blobs. read mirrors this and rebuilds records
 * through the two TextRec constructors.
 */
package valvadex.lang.pack;

import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Dictionary records: each maps a hash of one text type to its text, or to SQL parameters.
 */
public class TextPack extends AbstractPack {
	public List<TextRec> records = new ArrayList<TextRec>();

	@Override
	public short getPackType() {
		return TEXT;
	}

	@Override
	public void write(DataOutputX out) {
		super.write(out);
		out.writeInt(records.size());
		for (TextRec r : records) {
			out.writeByte(r.type).writeInt(r.hash);
			if (r.param == null) {
				// A null text is written as empty and reads back as "".
				out.writeByte(0).writeText(r.text);
			} else {
				// A null param1 or param2 is written with length 0 and reads back as an empty
				// array.
				out.writeByte(1).writeInt(r.param.cipher).writeIntBytes(r.param.param1).writeIntBytes(r.param.param2);
			}
		}
	}

	@Override
	public void read(DataInputX in) {
		super.read(in);
		records = new ArrayList<TextRec>();
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			byte type = in.readByte();
			int hash = in.readInt();
			// Any flag other than 0 is read as SQL parameters.
			if (in.readByte() == 0) {
				records.add(new TextRec(type, hash, in.readText()));
			} else {
				int cipher = in.readInt();
				byte[] p1 = in.readIntBytes();
				records.add(new TextRec(type, hash, new SqlParam(cipher, p1, in.readIntBytes())));
			}
		}
	}

	public static class TextRec {
		public byte type;
		public int hash;
		/** The text; empty for a record of SQL parameters. */
		public String text;
		public SqlParam param;

		public TextRec(byte type, int hash, String text) {
			this.type = type;
			this.hash = hash;
			this.text = text;
		}

		public TextRec(byte type, int hash, SqlParam param) {
			// Parameter records carry empty text, not null, just as read builds them.
			this(type, hash, "");
			this.param = param;
		}
	}

	public static class SqlParam {
		public int cipher;
		public byte[] param1;
		public byte[] param2;

		public SqlParam(int cipher, byte[] param1, byte[] param2) {
			this.cipher = cipher;
			this.param1 = param1;
			this.param2 = param2;
		}
	}
}
