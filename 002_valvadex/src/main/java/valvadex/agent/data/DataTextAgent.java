/*
 * Daemon thread that batches hash-to-text records into TextPacks and ships them through
 * DataPackSender. Callers queue records through add, or through a HashedData table that skips any
 * hash it still remembers, so each text goes out once until a reset. The thread drains the queue,
 * flushes at 100 KB of text or five seconds after the last flush while connected, and at each new
 * clock hour or text_reset change it flushes, clears every remembered hash and runs the registered
 * reset callbacks.
 */
package valvadex.agent.data;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfThread;
import valvadex.agent.net.TcpSession;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.TextPack;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.IntLinkedSet;
import valvadex.util.RequestQueue;
import valvadex.util.StringKeyLinkedMap;

public class DataTextAgent extends Thread {

	private static DataTextAgent instance;

	/**
	 * The first call creates and starts the thread and registers it with ConfThread; synchronized
	 * so two first callers can't start two threads.
	 */
	public static synchronized DataTextAgent getInstance() {
		if (instance == null) {
			instance = new DataTextAgent();
			instance.setDaemon(true);
			instance.start();
			ConfThread.valvadex(instance);
		}
		return instance;
	}

	private RequestQueue<TextPack.TextRec> queue = new RequestQueue<TextPack.TextRec>(100);

	public void add(byte type, int hash, String text) {
		queue.put(new TextPack.TextRec(type, hash, text));
	}

	public void add(byte type, int hash, int cipher, byte[] param1, byte[] param2) {
		queue.put(new TextPack.TextRec(type, hash, new TextPack.SqlParam(cipher, param1, param2)));
	}

	/**
	 * Only run and send touch these; bufferedLength counts text characters, not serialized bytes.
	 */
	TextPack bufferPack = new TextPack();
	int bufferedLength = 0;
	final static int BUFFERED_MAX = 100 * 1024;

	/**
	 * Clears every HashedData's remembered hashes so later adds queue their texts again, then runs
	 * each registered callback; called from run at each new hour and from AgentInfo after a new
	 * connection.
	 */
	public void reset() {
		Enumeration<HashedData> tables = hashedDataTable.values();
		while (tables.hasMoreElements()) {
			HashedData table = tables.nextElement();
			table.sent.clear();
		}

		Enumeration<Runnable> en = resets.values();
		while (en.hasMoreElements()) {
			en.nextElement().run();
		}
	}

	private long getHourUnit(long now) {
		// Whole hours since the epoch, e.g. 7,200,000 ms gives 2; a change of this value marks a
		// new hour.
		return now / 3600000L;
	}

	public void run() {
		Configure conf = Configure.getInstance();
		int text_reset = conf.text_reset;
		long last_reset_timeunit = getHourUnit(DateUtil.now());

		while (true) {

			// A one-second timeout lets the timing checks below run even when no record arrives.
			TextPack.TextRec record = queue.get(1000);

			try {
				if (record != null) {

					bufferPack.records.add(record);
					bufferedLength += record.text.length();
					// Size-based flush happens as soon as 100 * 1024 characters are buffered,
					// whatever the connection state.
					if (bufferedLength >= BUFFERED_MAX) {
						send();
					}
				}
				long now = DateUtil.now();
				// While connected with text pending, a flush follows once five seconds have passed
				// since the last send; otherwise last_sent keeps following now, so after a
				// connection the first timed flush waits a full five seconds.
				if (TcpSession.last_connected_time > 0 && bufferedLength > 0) {
					if (now - last_sent >= 5000) {
						send();
					}
				} else {
					last_sent = now;
				}

				// flush and forget sent hashes every hour or when text_reset changes
				long today_reset_timeunit = getHourUnit(now);
				if (last_reset_timeunit != today_reset_timeunit || text_reset != conf.text_reset) {
					last_reset_timeunit = today_reset_timeunit;
					text_reset = conf.text_reset;
					if (bufferedLength > 0)
						send();
					reset();
				}
			} catch (Throwable t) {
				// Any error is recorded as a timestamped system property and the loop keeps going,
				// so the thread doesn't end.
				System.setProperty("valvadex.error.text", DateUtil.timestamp() + " " + t);
			}
		}
	}

	long last_sent = DateUtil.now();

	/**
	 * Stamps the pack with the time and this agent's PCODE and OID, sends it, and starts an empty
	 * TextPack for the next batch.
	 */
	private void send() {

		last_sent = DateUtil.now();

		bufferPack.time = System.currentTimeMillis();
		bufferPack.pcode = SecurityMaster.getInstance().PCODE;
		bufferPack.oid = SecurityMaster.getInstance().OID;

		DataPackSender.send(SecurityMaster.getInstance().OID, bufferPack.getPackType(), DataOutputX.toBytes(bufferPack));

		bufferPack = new TextPack();
		bufferedLength = 0;
	}

	/**
	 * Must stay declared above the HashedData constants: static fields initialize in order, and
	 * each HashedData constructor puts itself into this map, which reset walks.
	 */
	private static IntKeyLinkedMap<HashedData> hashedDataTable = new IntKeyLinkedMap<HashedData>();

	public static HashedData DBC = new HashedData((byte) 3, 1000);
	private static HashedData METHOD = new HashedData((byte) 6, 5000);
	public static HashedData HTTPC_URL = new HashedData((byte) 4, 2000);
	public static HashedData HTTPC_HOST = new HashedData((byte) 10, 2000);
	public static HashedData ERROR = new HashedData((byte) 5, 1000);
	public static HashedData SERVICE = new HashedData((byte) 1, 2000);
	public static HashedData SQL = new HashedData((byte) 2, 2000);
	public static HashedData STACK = new HashedData((byte) 7, 20000);
	public static HashedData MESSAGE = new HashedData((byte) 11, 2000);
	public static HashedData USERAGENT = new HashedData((byte) 9, 1000);
	public static HashedData REFERER = new HashedData((byte) 8, 1000);
	public static HashedData LOGIN = new HashedData((byte) 18, 1000);
	public static HashedData SQL_PARAM = new HashedData((byte) 19, 1000);
	public static HashedData HTTP_DOMAIN = new HashedData((byte) 20, 1000);

	public static HashedData MTRACE_SPEC = new HashedData((byte) 53, 1000);
	public static HashedData MTRACE_CALLER_URL = new HashedData((byte) 54, 2000);

	public static HashedData ADDIN_AID_NAME = new HashedData((byte) 55, 500);
	public static HashedData ADDIN_CID_NAME = new HashedData((byte) 56, 200);

	public static HashedData KUBE_COUNT = new HashedData((byte) 59, 200);
	public static HashedData CONTAINER_IMAGE = new HashedData((byte) 62, 100);

	/**
	 * Per-type dedup in front of the queue: keeps up to n sent hashes in an IntLinkedSet and
	 * forwards a text only for a hash not in it. A second HashedData with the same type byte
	 * replaces the first in hashedDataTable.
	 */
	public static class HashedData {
		private byte type;
		private final IntLinkedSet sent;

		public HashedData(byte type, int n) {
			this.type = type;
			this.sent = new IntLinkedSet().setMax(n);

			hashedDataTable.put(type, this);
		}

		/**
		 * The hash is remembered before queuing, so repeated adds of one hash queue the text once
		 * until reset clears the set or the size bound pushes the hash out.
		 */
		public void add(int hash, String text) {
			if (sent.contains(hash))
				return;
			sent.put(hash);
			DataTextAgent.getInstance().add(type, hash, text);
		}

		public void add(int hash, StackTraceElement text) {
			if (sent.contains(hash))
				return;
			sent.put(hash);
			DataTextAgent.getInstance().add(type, hash, text.toString());
		}

		public void add(int hash, int cipher, byte[] param1, byte[] param2) {
			if (sent.contains(hash))
				return;
			sent.put(hash);
			DataTextAgent.getInstance().add(type, hash, cipher, param1, param2);
		}
	}

	/**
	 * Skips the HashedData dedup: the text is queued on every call, and HashUtil's hash is
	 * returned so the caller can refer to the text by it.
	 */
	public static int send(byte type, String text) {
		int hash = HashUtil.hash(text);
		getInstance().add(type, hash, text);
		return hash;
	}

	/**
	 * Named callbacks run by reset, bounded to 20 entries.
	 */
	public static StringKeyLinkedMap<Runnable> resets = new StringKeyLinkedMap<Runnable>().setMax(20);

}
