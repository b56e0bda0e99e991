/*
 * Base of every pack: a type code, plus the write and read of its body. create maps a type code to
 * a new, empty pack, which the reader then fills.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A unit of data sent to the collection server. DataOutputX writes getPackType() before the body,
 * and create rebuilds the concrete pack from that type when reading.
 */
public abstract class Pack {
	/**
	 * Type codes go on the wire as shorts; each must be unique and match its case in create.
	 */
	public static final short PARAM = 256;
	public static final short TEXT = 257;
	public static final short ZIP = 258;
	public static final short EVENT = 259;
	public static final short LOG_SINK = 260;
	public static final short COUNTER_1 = 261;
	public static final short TAG_COUNT = 262;
	public static final short KUBE_MASTER_COUNT = 263;
	public static final short KUBE_MASTER_STAT = 264;
	public static final short STAT_GENERAL = 2321;

	public abstract short getPackType();

	public abstract void write(DataOutputX out);

	public abstract void read(DataInputX in);

	public static Pack create(short type) {
		switch (type) {
		case PARAM:
			return new ParamPack();
		case TEXT:
			return new TextPack();
		case ZIP:
			return new ZipPack();
		case EVENT:
			return new EventPack();
		case LOG_SINK:
			return new LogSinkPack();
		case COUNTER_1:
			return new CounterPack1();
		case TAG_COUNT:
			return new TagCountPack();
		case KUBE_MASTER_COUNT:
			return new KubeMasterCountPack();
		case KUBE_MASTER_STAT:
			return new KubeMasterStatPack();
		case STAT_GENERAL:
			// The type is passed to the constructor, so getPackType returns the code the pack was
			// read with.
			return new StatGeneralPack(type);
		default:
			// An unknown code fails here, before any body bytes are read.
			throw new IllegalArgumentException("unknown pack type " + type);
		}
	}
}
