/*
 * Minimal blocking TCP client used by the command-line tools. The order is open(), send(), read()
 * and then close(). Each message is framed as the 0xCAFE marker followed by the payload written
 * with writeIntBytes, and read() expects the same frame back. Errors are printed, not thrown: the
 * methods return false or null instead.
 */
package valvadex.agent.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import valvadex.agent.Configure;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.FileUtil;

public class TcpClient {
	public void close() {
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
	protected DataInputX din = null;
	protected DataOutputX dout = null;

	/**
	 * Upper bound on a reply payload, 8 MiB (8 × 1024 × 1024 bytes), passed to readIntBytes.
	 */
	protected final static int READ_MAX = 1024 * 1024 * 8;

	public boolean send(byte[] b) {
		try {
			if (dout == null)
				return false;
			// Without the 0xCAFE marker first, the peer's frame check would fail.
			dout.writeShort(0xCAFE);
			dout.writeIntBytes(b);
			dout.flush();
			return true;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return false;
	}

	public byte[] read() {
		try {
			if (din == null) {
				return null;
			}
			if (din.readUnsignedShort() == 0xCAFE) {
				return din.readIntBytes(READ_MAX);
			}
			System.out.println("Maybe broken data protocol(0xCAFE err)");
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// A wrong marker or a read failure drops the connection, so isOpen() then reports false.
		close();
		return null;
	}

	protected Configure conf = Configure.getInstance();

	public boolean open(String host, int port) {
		Socket conn = new Socket();
		try {
			// Connect gives up after 3 seconds, and each read after 8 seconds; the stream fields
			// are set only once both streams exist.
			conn.connect(new InetSocketAddress(host, port), 3000);
			conn.setSoTimeout(8000);
			DataInputX in = new DataInputX(new BufferedInputStream(conn.getInputStream()));
			DataOutputX out = new DataOutputX(new BufferedOutputStream(conn.getOutputStream()));
			this.din = in;
			this.dout = out;
			this.socket = conn;
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}
}
