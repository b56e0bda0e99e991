/*
 * Columns are kept in insertion order in a LinkedHashMap. write sends id, dataStartTime and the
 * column count, then for each column its name, a kind byte, its size and its elements; read
 * rebuilds the same lists. The pack type is passed in, so this one class serves whichever code it
 * is given.
 */
package valvadex.lang.pack;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.DoubleList;
import valvadex.util.LongList;
import valvadex.util.StringList;

/**
 * A columnar table of one statistic (id) over the period from dataStartTime to time: each named
 * column is a list, and row i is the i-th element of every column.
 */
public class StatGeneralPack extends AbstractPack {
	private static final byte STRING_COLUMN = 1;
	private static final byte DOUBLE_COLUMN = 2;
	private static final byte LONG_COLUMN = 3;

	private final short packType;
	public String id;
	public long dataStartTime;
	private final Map<String, List<?>> columns = new LinkedHashMap<String, List<?>>();

	public StatGeneralPack(short packType) {
		this.packType = packType;
	}

	@Override
	public short getPackType() {
		return packType;
	}

	public void put(String name, StringList column) {
		// A name already present is replaced but keeps its first position in the order.
		columns.put(name, column);
	}

	public void put(String name, DoubleList column) {
		columns.put(name, column);
	}

	public void put(String name, LongList column) {
		columns.put(name, column);
	}

	@Override
	public void write(DataOutputX out) {
		super.write(out);
		out.writeText(id).writeLong(dataStartTime).writeInt(columns.size());
		for (Map.Entry<String, List<?>> e : columns.entrySet()) {
			out.writeText(e.getKey());
			List<?> col = e.getValue();
			// The kind byte follows the list's class: any list that is neither a StringList nor a
			// DoubleList is sent as longs.
			out.writeByte(col instanceof StringList ? STRING_COLUMN : col instanceof DoubleList ? DOUBLE_COLUMN : LONG_COLUMN);
			out.writeInt(col.size());
			for (Object v : col) {
				if (col instanceof StringList)
					out.writeText((String) v);
				else if (col instanceof DoubleList)
					out.writeDouble((Double) v);
				else
					out.writeLong((Long) v);
			}
		}
	}

	@Override
	public void read(DataInputX in) {
		super.read(in);
		id = in.readText();
		dataStartTime = in.readLong();
		// Columns are cleared first, so a reused pack holds only what was read.
		columns.clear();
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			String name = in.readText();
			byte kind = in.readByte();
			int size = in.readInt();
			if (kind == STRING_COLUMN) {
				StringList col = new StringList(size);
				for (int j = 0; j < size; j++)
					col.add(in.readText());
				put(name, col);
			} else if (kind == DOUBLE_COLUMN) {
				DoubleList col = new DoubleList();
				for (int j = 0; j < size; j++)
					col.add(in.readDouble());
				put(name, col);
			} else {
				LongList col = new LongList();
				for (int j = 0; j < size; j++)
					col.add(in.readLong());
				put(name, col);
			}
		}
	}
}
