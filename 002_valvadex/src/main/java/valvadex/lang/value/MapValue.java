package valvadex.lang.value;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.StringEnumer;

/**
 * String-keyed values in insertion order. Written as a count, then each key's text and value.
 */
public class MapValue extends Value {
	protected final Map<String, Value> table = new LinkedHashMap<String, Value>();

	@Override
	public byte getValueType() {
		return MAP;
	}

	public Value put(String key, Value value) {
		return table.put(key, value);
	}

	public Value put(String key, String value) {
		return put(key, new TextValue(value));
	}

	public Value put(String key, long value) {
		return put(key, new DecimalValue(value));
	}

	public Value put(String key, boolean value) {
		return put(key, new BooleanValue(value));
	}

	public Value get(String key) {
		return table.get(key);
	}

	public boolean containsKey(String key) {
		return table.containsKey(key);
	}

	public boolean isEmpty() {
		return table.isEmpty();
	}

	public int size() {
		return table.size();
	}

	public void clear() {
		table.clear();
	}

	/** The value's text, or null when the key is absent. */
	public String getText(String key) {
		Value v = table.get(key);
		if (v == null)
			return null;
		if (v instanceof TextValue)
			return ((TextValue) v).value;
		return v.toString();
	}

	/** A number, a numeric text or a boolean (1/0) as long; 0 when absent or not numeric. */
	public long getLong(String key) {
		Value v = table.get(key);
		if (v == null)
			return 0;
		Object o = v.toObject();
		if (o instanceof Number)
			return ((Number) o).longValue();
		if (o instanceof Boolean)
			return ((Boolean) o) ? 1 : 0;
		try {
			return Long.parseLong(String.valueOf(o).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public int getInt(String key) {
		return (int) getLong(key);
	}

	/** True for a true boolean, a non-zero number, or the text "true". */
	public boolean getBoolean(String key) {
		Value v = table.get(key);
		if (v == null)
			return false;
		Object o = v.toObject();
		if (o instanceof Boolean)
			return (Boolean) o;
		if (o instanceof Number)
			return ((Number) o).longValue() != 0;
		return "true".equalsIgnoreCase(String.valueOf(o).trim());
	}

	public ListValue getList(String key) {
		Value v = table.get(key);
		return v instanceof ListValue ? (ListValue) v : null;
	}

	public MapValue getMap(String key) {
		Value v = table.get(key);
		return v instanceof MapValue ? (MapValue) v : null;
	}

	/** Puts a new empty list under the key and returns it. */
	public ListValue newList(String key) {
		ListValue list = new ListValue();
		table.put(key, list);
		return list;
	}

	public void putAll(MapValue m) {
		if (m != null)
			table.putAll(m.table);
	}

	public void putAll(Map<String, ? extends Value> m) {
		if (m != null)
			table.putAll(m);
	}

	public StringEnumer keys() {
		final Iterator<String> it = table.keySet().iterator();
		return new StringEnumer() {
			public boolean hasMoreElements() {
				return it.hasNext();
			}

			public String nextString() {
				return it.next();
			}
		};
	}

	@Override
	public void write(DataOutputX out) {
		out.writeInt(table.size());
		for (Map.Entry<String, Value> e : table.entrySet()) {
			out.writeText(e.getKey());
			out.writeValue(e.getValue());
		}
	}

	@Override
	public void read(DataInputX in) {
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			String key = in.readText();
			table.put(key, in.readValue());
		}
	}

	@Override
	public Object toObject() {
		return table;
	}
}
