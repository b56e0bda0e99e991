/*
 * tags and fields are two MapValues filled through putTag and put. On the wire they follow the
 * category text, tags first, each as a typed value.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.DoubleValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;

/**
 * A measurement of one category: tags that identify it and fields that hold its values.
 */
public class TagCountPack extends AbstractPack {
	public String category;
	public MapValue tags = new MapValue();
	public MapValue fields = new MapValue();

	@Override
	public short getPackType() {
		return TAG_COUNT;
	}

	public void putTag(String key, String value) {
		tags.put(key, value);
	}

	public void putTag(String key, long value) {
		tags.put(key, value);
	}

	public Value getTag(String key) {
		return tags.get(key);
	}

	public void put(String key, String value) {
		fields.put(key, value);
	}

	public void put(String key, long value) {
		fields.put(key, value);
	}

	public void put(String key, double value) {
		// The double is wrapped in a DoubleValue here before it goes into fields.
		fields.put(key, new DoubleValue(value));
	}

	public void put(String key, ListValue value) {
		fields.put(key, value);
	}

	@Override
	public String toString() {
		return "TagCountPack " + category + " tags=" + tags + " fields=" + fields;
	}

	@Override
	public void write(DataOutputX out) {
		super.write(out);
		out.writeText(category).writeValue(tags).writeValue(fields);
	}

	@Override
	public void read(DataInputX in) {
		super.read(in);
		category = in.readText();
		// Both maps are replaced by what the stream held, in the order write used.
		tags = (MapValue) in.readValue();
		fields = (MapValue) in.readValue();
	}
}
