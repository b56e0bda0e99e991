package valvadex.lang.pack;

import java.util.UUID;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;

/**
 * An alert: level, status, title, message and free attributes, under a unique id.
 */
public class EventPack extends AbstractPack {
	public byte level;
	public byte status;
	public String uuid;
	public String title;
	public String message;
	public MapValue attr = new MapValue();

	@Override
	public short getPackType() {
		return EVENT;
	}

	/** Gives this event a fresh random id. */
	public void setUuid() {
		this.uuid = UUID.randomUUID().toString();
	}

	@Override
	public void write(DataOutputX out) {
		super.write(out);
		out.writeByte(level).writeByte(status).writeText(uuid).writeText(title).writeText(message).writeValue(attr);
	}

	@Override
	public void read(DataInputX in) {
		super.read(in);
		level = in.readByte();
		status = in.readByte();
		uuid = in.readText();
		title = in.readText();
		message = in.readText();
		attr = (MapValue) in.readValue();
	}
}
