/*
 * Wraps a MapValue in typed put and get helpers that forward to it. After the common header it
 * writes id, then the response flag as one byte, then the map as a typed value.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.util.StringEnumer;

/**
 * A command or its reply: the command id, a response flag and a map of parameters.
 */
public class ParamPack extends AbstractPack {
	public int id;
	public boolean response;
	private MapValue map = new MapValue();

	@Override
	public short getPackType() {
		return PARAM;
	}

	/** Marks this pack as the reply to the command it carries and returns it. */
	public ParamPack reponse() {
		this.response = true;
		return this;
	}

	public void setMapValue(MapValue m) {
		// A null map becomes an empty one, so the forwarding methods and write never meet null.
		this.map = m == null ? new MapValue() : m;
	}

	public Value put(String key, Value value) {
		return map.put(key, value);
	}

	public Value put(String key, String value) {
		return map.put(key, value);
	}

	public Value put(String key, long value) {
		return map.put(key, value);
	}

	public Value get(String key) {
		return map.get(key);
	}

	public String getText(String key) {
		return map.getText(key);
	}

	public long getLong(String key) {
		return map.getLong(key);
	}

	public int getInt(String key) {
		return map.getInt(key);
	}

	public ListValue getList(String key) {
		return map.getList(key);
	}

	public boolean containsKey(String key) {
		return map.containsKey(key);
	}

	public void clear() {
		map.clear();
	}

	/** One "key=value" line per parameter, after the id. */
	public String toFormatString() {
		StringBuilder sb = new StringBuilder("ParamPack id=").append(id);
		StringEnumer en = map.keys();
		while (en.hasMoreElements()) {
			String key = en.nextString();
			// With id 5 and keys a and b, the result is "ParamPack id=5" followed by one line per
			// key, each value shown through its toString.
			sb.append('\n').append(key).append('=').append(map.get(key));
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return "ParamPack id=" + id + " response=" + response + " " + map;
	}

	@Override
	public void write(DataOutputX out) {
		super.write(out);
		out.writeInt(id).writeBoolean(response).writeValue(map);
	}

	@Override
	public void read(DataInputX in) {
		super.read(in);
		id = in.readInt();
		response = in.readBoolean();
		// The map from the stream replaces the old one, including any entries put before read.
		map = (MapValue) in.readValue();
	}
}
