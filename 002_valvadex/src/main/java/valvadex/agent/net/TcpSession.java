/*
 * Runs as a daemon singleton thread that keeps one TCP connection to the collection server open.
 * Its run loop retries open with growing delays, and open connects, performs a key-reset handshake
 * and installs the returned network cipher key before marking the session open. Sender threads
 * call send and sendOneWay, which frame each payload and write it under one lock. The Receiver
 * thread calls read. Any I/O failure calls close, which clears the socket so that the run loop
 * reconnects.
 */
package valvadex.agent.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.CypherConf;
import valvadex.io.DataIOException;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.AnsiPrint;
import valvadex.util.ArrayUtil;
import valvadex.util.FileUtil;
import valvadex.util.IPUtil;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

public class TcpSession extends Thread {

	private static TcpSession worker;

	/**
	 * The first call also starts the reconnect loop in run.
	 */
	public synchronized static TcpSession getInstance() {
		if (worker == null) {
			worker = new TcpSession();
			worker.setDaemon(true);
			worker.start();
		}
		return worker;
	}

	/**
	 * Clearing socket is what makes isOpen false. The Sender and Receiver threads then wait and
	 * the run loop opens a new connection.
	 */
	public void close() {
		last_connected_time = 0;
		FileUtil.close(din);
		FileUtil.close(dout);
		FileUtil.close(socket);
		socket = null;
		din = null;
		dout = null;
	}

	public boolean isOpen() {
		return socket != null;
	}

	protected Socket socket = null;
	DataInputX din = null;
	DataOutputX dout = null;

	public boolean newly_opened = false;
	public static long last_connected_time = 0;

	/**
	 * Returns false at once while no PCODE is known, so no connection is attempted before a
	 * license code exists.
	 */
	public boolean open() {
		if (isOpen())
			return true;
		if (secuMaster.PCODE == 0)
			return false;

		String host = conf.getValvadexServerHost();
		int port = conf.valvadex_server_port;
		int so_timeout = conf.tcp_so_timeout;
		int connection_timeout = conf.tcp_connection_timeout;

		Socket conn = new Socket();
		try {
			conn.connect(new InetSocketAddress(host, port), connection_timeout);
			DataInputX in = new DataInputX(new BufferedInputStream(conn.getInputStream()));
			DataOutputX out = new DataOutputX(new BufferedOutputStream(conn.getOutputStream()));

			InetAddress local = conn.getLocalAddress();
			String localAddr = local.getHostAddress();
			// Runs before the handshake, so the ONAME, OID and IP that keyReset writes reflect the
			// local address of this connection.
			secuMaster.decideAgentOnameOid(localAddr);

			conn.setSoTimeout(so_timeout);
			try {
				out.write(keyReset());
				out.flush();
			} catch (DataIOException ie) {
				Logger.println("TcpSession", 10, "fail to reset the tcp session key " + host + ":" + port, ie);
				FileUtil.close(conn);
				close();
				return false;
			}
			// A pcode mismatch gives null here. A read error is thrown and then handled by the
			// catch below, which closes the socket and returns false.
			byte[] data = readKeyReset(in);
			if (ArrayUtil.isEmpty(data)) {
				FileUtil.close(in);
				FileUtil.close(out);
				FileUtil.close(conn);
				return false;
			}
			CypherConf.updateNetCypherKey(data);
			// socket is assigned last because isOpen tests only socket; the streams are therefore
			// set before other threads see the session as open.
			this.din = in;
			this.dout = out;
			this.socket = conn;
			newly_opened = true;
			Logger.println("TcpSession",
					AnsiPrint.green("tcp connect to " + host + ":" + port 
							+ " pcode=" + secuMaster.PCODE 
							+ " ip=" + IPUtil.toString(secuMaster.IP) 
							+ " oname=" + secuMaster.ONAME));
			openlog = 0;
			last_connected_time = System.currentTimeMillis();
			return true;
		} catch (Throwable e) {
			// Only the first five failures in a row are logged; a successful open resets the
			// count.
			if (openlog++ < 5) {
				Logger.println("TcpSession", 10, e.getMessage() + " " + host + ":" + port);
				Logger.println("TcpSession", 10, "caused by " + e.getCause());
			}
			FileUtil.close(conn);
			close();
			return false;
		}
	}

	private long openlog = 0;

	public void waitForConnection() {
		while (!isOpen()) {
			if (secuMaster.PCODE == 0)
				Logger.println("TcpSession", 60, "no licence (key license): waiting for the collection server");
			ThreadUtil.sleep(100);
		}
	}

	@Override
	public void run() {
		Configure conf = Configure.getInstance();
		while (true) {
			if (conf.shutdown) {
				if (isOpen())
					close();
				ThreadUtil.sleep(5000);
				continue;
			}
			// Retries up to five times at 1 s intervals, then five times at 5 s, then every 60 s
			// until a connection is made. It then checks every 5 s for a drop or a shutdown.
			for (int i = 0; i < 5 && !isOpen(); i++) {
				if (!open())
					ThreadUtil.sleep(1000);
			}
			for (int i = 0; i < 5 && !isOpen(); i++) {
				if (!open())
					ThreadUtil.sleep(5000);
			}
			while (!isOpen()) {
				if (!open())
					ThreadUtil.sleep(60000);
			}
			while (isOpen() && !conf.shutdown) {
				ThreadUtil.sleep(5000);
			}
		}
	}

	/**
	 * Reads the handshake reply, which has the same layout as read's frames, and returns its key
	 * data of at most 1024 bytes only when the pcode matches this agent's.
	 */
	protected byte[] readKeyReset(DataInputX in) {
		try {
			in.readByte();
			in.readByte();
			long pcode = in.readLong();
			long oid = in.readInt();
			in.readInt();
			byte[] data = in.readIntBytes(1024);
			if (pcode == SecurityMaster.getInstance().PCODE) {
				return data;
			} else {
				return null;
			}
		} catch (DataIOException e) {
			if (Configure.getInstance().debug) {
				Logger.println("TcpSession", 10, "readKeyReset", e);
			}
			throw new DataIOException("License key or invalid agent version error(fail key)", e);
		}
	}

	/**
	 * Builds the handshake frame. It starts with the same two header bytes as send, with -1 for
	 * AES-128 or -3 otherwise, and then carries pcode, oid, trkey and the length-prefixed hello
	 * message. The message is encrypted with SecurityMaster's cipher when cypher_level is above
	 * zero.
	 */
	protected byte[] keyReset() {
		Configure conf = Configure.getInstance();
		SecurityMaster secu = SecurityMaster.getInstance();
		byte[] msg = new DataOutputX().writeText("hello").writeText(StringUtil.nullToEmpty(secu.ONAME))
				.writeInt(secu.IP).toByteArray();

		if (conf.cypher_level > 0)
			msg = secu.cypher.encrypt(msg);

		DataOutputX out = new DataOutputX();
		out.writeByte(5);
		// key reset type
		int trkey = 0;
		if (conf.cypher_level == 128) {
			// aes128
			out.writeByte(-1);
		} else {
			out.writeByte(-3);
			if (conf.cypher_level == 0) {
				trkey = 0;
			} else {
				// Puts 1 in the first byte and cypher_level / 8 in the second; a level of 256 puts
				// 32 in the second byte.
				trkey = DataInputX.toInt(new byte[] { 1, (byte) (conf.cypher_level / 8), 0, 0 }, 0);
			}
		}
		out.writeLong(secuMaster.PCODE);
		out.writeInt(secuMaster.OID);
		out.writeInt(trkey);
		out.writeIntBytes(msg);

		out.flush();
		return out.toByteArray();
	}

	private final Object sendLock = new Object();

	/**
	 * This 8 MiB limit is the largest payload read accepts.
	 */
	static final int READ_MAX = 8 * 1024 * 1024;

	/**
	 * Frame layout: byte 5, code, pcode, oid, the current transfer key, then the length-prefixed
	 * payload. It returns false without writing when no connection is open.
	 */
	public boolean send(int oid, byte code, boolean flush, byte[] b) {
		try {
			if (dout == null)
				return false;

			DataOutputX out = new DataOutputX();
			out.writeByte(5);
			out.writeByte(code);
			out.writeLong(secuMaster.PCODE);
			out.writeInt(oid);
			out.writeInt(CypherConf.TRANSFER_KEY);
			out.writeIntBytes(b);

			// The frame is built in full first and written under sendLock, so frames from the two
			// Sender threads never interleave on the stream.
			synchronized (sendLock) {
				dout.write(out.toByteArray());
				if (flush) {
					dout.flush();
				}
			}
			return true;
		} catch (Throwable t) {
			Logger.println("A111", 10, t);
			close();
			return false;
		}
	}

	Configure conf = Configure.getInstance();
	SecurityMaster secuMaster = SecurityMaster.getInstance();
	/**
	 * One shared instance is returned for every missing, mismatched or failed read.
	 */
	static TcpReturn empty = new TcpReturn();

	/**
	 * Reads the frame layout that send writes. The first byte is skipped, and frames whose pcode
	 * differs from this agent's are discarded.
	 */
	public TcpReturn read() {
		try {
			if (din == null) {
				ThreadUtil.sleep(10);
				return empty;
			}

			TcpReturn out = new TcpReturn();
			din.readByte();
			out.code = din.readByte();
			out.pcode = din.readLong();
			out.oid = din.readInt();
			out.transfer_key = din.readInt();
			out.data = din.readIntBytes(READ_MAX);
			if (out.pcode == secuMaster.PCODE) {
				return out;
			}
			return empty;
		} catch (Throwable t) {
			Logger.println("A115", 10, "reader ", t);
			close();
			return empty;
		}
	}

	/**
	 * One-way frame: byte 10, byte 0, the caller's pcode and licenseHash, then the payload. It has
	 * no oid or transfer key.
	 */
	public boolean sendOneWay(long pcode, long licenseHash, byte[] b, boolean flush) {
		try {
			if (dout == null)
				return false;

			DataOutputX out = new DataOutputX();
			out.writeByte(10);
			out.writeByte(0);
			out.writeLong(pcode);
			out.writeLong(licenseHash);
			out.writeIntBytes(b);

			synchronized (sendLock) {
				dout.write(out.toByteArray());
				if (flush) {
					dout.flush();
				}
			}
			return true;
		} catch (Throwable t) {
			Logger.println("A111", 10, t);
			close();
			return false;
		}
	}

}
