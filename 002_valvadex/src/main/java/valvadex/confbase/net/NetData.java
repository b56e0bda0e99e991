/*
 * One frame of the wire protocol: a 6-byte header made of an unsigned 2-byte field and a 4-byte
 * body length, followed by the body bytes and the channel they came from.
 */
package valvadex.confbase.net;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

public class NetData {

	public static int headerLength() {
		return 2 + 4;
	}

	/**
	 * Reads at absolute indexes 0 and 2, not at readerIndex, so the header must sit at the start
	 * of the buffer.
	 */
	public static NetData readHeader(ByteBuf buf) {
		NetData n = new NetData();
		n.cafe = buf.getUnsignedShort(0);
		n.dataLen = buf.getInt(2);
		return n;
	}

	public Channel channel;
	public int cafe;
	public int dataLen;

	public byte[] data;

	/**
	 * @return 연결된 리모트 주소의 ip만 리턴한다.
	 */
	public String getRemoteAddrIpOnly() {
		String addr = channel.remoteAddress().toString();
		try {
			addr = addr.substring(1, addr.indexOf(":"));
		} catch (IndexOutOfBoundsException e) {

		}
		return addr;
	}

	private String addr = null;

	public String getRemoteAddr() {
		if (addr == null) {
			// Cached from the first call and reused after that.
			addr = channel.remoteAddress().toString();
		}
		return addr;
	}

}
