/*
 * Round-trips values and packs through DataOutputX and DataInputX. Each one is written and read
 * back, must come back as the same class and must write the same bytes again, with a few fields
 * checked by value. The other tests check that a ZipPack's records gunzip to the pack put in. They
 * also check that frames are big-endian with four-byte length prefixes, and that reads past a
 * limit or past the end throw DataIOException.
 */
package valvadex.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

import valvadex.agent.data.DefaultZipMod;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.EventPack;
import valvadex.lang.pack.KubeMasterCountPack;
import valvadex.lang.pack.KubeMasterStatPack;
import valvadex.lang.pack.LogSinkPack;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.StatGeneralPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.TextPack;
import valvadex.lang.pack.ZipPack;
import valvadex.lang.value.BlobValue;
import valvadex.lang.value.DoubleValue;
import valvadex.lang.value.FloatValue;
import valvadex.lang.value.IntValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.LongValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.util.DoubleList;
import valvadex.util.LongList;
import valvadex.util.StringList;

class WireFormatTest {

	/** Reads the value back and checks it is the same type and writes the same bytes. */
	private static Value roundTrip(Value v) {
		byte[] b = DataOutputX.toBytes(v);
		Value back = new DataInputX(b).readValue();
		assertEquals(v.getClass(), back.getClass());
		// Comparing the rewritten bytes catches fields lost or moved in reading, even where no
		// getter checks them.
		assertArrayEquals(b, DataOutputX.toBytes(back));
		return back;
	}

	private static Pack roundTrip(Pack p) {
		byte[] b = DataOutputX.toBytes(p);
		Pack back = new DataInputX(b).readPack();
		assertEquals(p.getClass(), back.getClass());
		assertArrayEquals(b, DataOutputX.toBytes(back));
		return back;
	}

	@Test
	void everyValueTypeReadsBackEqual() {
		MapValue m = new MapValue();
		// The non-ASCII char makes the text encoding handle more than plain ASCII.
		m.put("text", "héllo");
		m.put("decimal", -7L);
		m.put("bool", true);
		m.put("int", new IntValue(3));
		// The largest long must survive unchanged.
		m.put("long", new LongValue(Long.MAX_VALUE));
		m.put("float", new FloatValue(1.5f));
		m.put("blob", new BlobValue(new byte[] { 1, 2, 3 }));
		// A list that mixes text, a number and an empty map, so nested values get written inside
		// lists.
		m.newList("list").add("a").add(2L).add(new MapValue());
		m.put("double", new ListValue().add(new DoubleValue(0.25)));

		MapValue back = (MapValue) roundTrip(m);
		assertEquals("héllo", back.getText("text"));
		assertEquals(-7L, back.getLong("decimal"));
		assertEquals(true, back.getBoolean("bool"));
		assertEquals(Long.MAX_VALUE, back.getLong("long"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, ((BlobValue) back.get("blob")).value);
		assertEquals("a", back.getList("list").getString(0));
		assertEquals(60, back.get("blob").getValueType());
	}

	@Test
	void everyPackTypeReadsBackAsItsOwnType() {
		ParamPack param = new ParamPack();
		param.id = 39;
		param.put("cmd", "pod");
		// Marks the pack as a response before the round trip.
		param.reponse();
		assertEquals("pod", ((ParamPack) roundTrip(param)).getText("cmd"));

		TagCountPack tag = new TagCountPack();
		tag.category = "kube_event";
		tag.putTag("ns", "default");
		tag.put("count", 4L);
		tag.put("ratio", 0.5);
		roundTrip(tag);

		StatGeneralPack stat = new StatGeneralPack((short) 2321);
		stat.id = "kube_etcd_server_has_leader";
		StringList instance = new StringList();
		instance.add("etcd-0");
		DoubleList gauge = new DoubleList();
		gauge.add(1.0);
		LongList count = new LongList();
		count.addLong(9L);
		stat.put("instance", instance);
		stat.put("gauge", gauge);
		stat.put("count", count);
		roundTrip(stat);

		EventPack event = new EventPack();
		event.title = "NEW_OVERFLOW";
		event.setUuid();
		event.attr.put("node", "n1");
		roundTrip(event);

		LogSinkPack log = new LogSinkPack();
		log.category = "#valvadexSysLog";
		log.content = "too big";
		roundTrip(log);

		TextPack text = new TextPack();
		text.records.add(new TextPack.TextRec((byte) 1, 42, "nginx:1.25"));
		// The second record holds a SqlParam instead of text, so both record forms get written.
		text.records.add(new TextPack.TextRec((byte) 2, 43, new TextPack.SqlParam(0, new byte[] { 5 }, new byte[0])));
		assertEquals("nginx:1.25", ((TextPack) roundTrip(text)).records.get(0).text);

		CounterPack1 counter = new CounterPack1();
		counter.pack_dropped = 12;
		roundTrip(counter);

		KubeMasterCountPack kcount = new KubeMasterCountPack();
		kcount.sys_cores = 2;
		// The same key 7 is added twice, and the round trip must still rewrite identical bytes.
		kcount.image_container_num.add(7, 1);
		kcount.image_container_num.add(7, 2);
		roundTrip(kcount);

		KubeMasterStatPack kstat = new KubeMasterStatPack();
		kstat.allResources.put("pods", 3L);
		roundTrip(kstat);
	}

	@Test
	void zipPackRecordsUnzipToThePack() throws Exception {
		ParamPack reply = new ParamPack();
		reply.id = 39;
		reply.put("pod", "web-1");
		ZipPack zip = new ZipPack();
		zip.recordCount = 1;
		// The compressed bytes are read with GZIPInputStream below, so compress must produce gzip
		// data.
		zip.records = new DefaultZipMod().compress(DataOutputX.toBytes(reply));

		ZipPack back = (ZipPack) roundTrip(zip);
		byte[] records = new GZIPInputStream(new ByteArrayInputStream(back.records)).readAllBytes();
		// The unzipped bytes are a whole pack, read back as the ParamPack that went in.
		assertEquals("web-1", ((ParamPack) new DataInputX(records).readPack()).getText("pod"));
	}

	@Test
	void framesAreBigEndianAndShortOrOversizeInputFails() {
		// 0xCAFE is written as CA FE. writeIntBytes then writes the length 1 as the four
		// big-endian bytes 00 00 00 01 before the byte 9, seven bytes in all.
		byte[] frame = new DataOutputX().writeShort(0xCAFE).writeIntBytes(new byte[] { 9 }).toByteArray();
		assertArrayEquals(new byte[] { (byte) 0xCA, (byte) 0xFE, 0, 0, 0, 1, 9 }, frame);

		byte[] key = new DataOutputX().writeIntBytes(new byte[2000]).toByteArray();
		// The 2000-byte field exceeds the 1024 limit given to readIntBytes.
		assertThrows(DataIOException.class, () -> new DataInputX(key).readIntBytes(1024));
		// Three bytes cannot hold a four-byte int.
		assertThrows(DataIOException.class, () -> new DataInputX(new byte[3]).readInt());
	}
}
