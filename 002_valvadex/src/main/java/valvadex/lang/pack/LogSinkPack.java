/*
 * Writes category and content as length-prefixed UTF-8 text, then tags as a typed value; read
 * takes them back in the same order.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;

/**
 * A log line of one category, with tags.
 */
public class LogSinkPack extends AbstractPack {
	public String category;
	public String content;
	public MapValue tags = new MapValue();

	@Override
	public short getPackType() {
		return LOG_SINK;
	}

	@Override
	public void write(DataOutputX out) {
		super.write(out);
		// A null category or content is written as empty text and reads back as "".
		out.writeText(category).writeText(content).writeValue(tags);
	}

	@Override
	public void read(DataInputX in) {
		super.read(in);
		category = in.readText();
		content = in.readText();
		tags = (MapValue) in.readValue();
	}
}
