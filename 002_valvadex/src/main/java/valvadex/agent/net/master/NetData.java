/*
 * Holds one received frame, with its header fields, body bytes and source channel, plus helpers
 * that give the sender's address.
 */
package valvadex.agent.net.master;

import java.net.InetSocketAddress;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

public class NetData {
	public Channel  channel;
	public int cafe;
	public int dataLen;
	public byte[] data;
	private String addr;
	
	public static int headerLength(){
		return 6;
	}
	
	/**
	 * Reads at absolute offsets 0 and 2 without moving readerIndex, so the header must start at
	 * index 0.
	 */
	public static NetData readHeader(ByteBuf buf){
		NetData n = new NetData();
		n.cafe = buf.getUnsignedShort(0);
		n.dataLen = buf.getInt(2);
		return n;
	}
	
	public String getRemoteAddrIpOnly(){
		String addr=channel.remoteAddress().toString();
		try {
			// For non-IP addresses the cast fails and the toString form from the line above is
			// kept.
			addr=((InetSocketAddress) channel.remoteAddress()).getAddress().getHostAddress();
		} catch (ClassCastException e) {
		}
		return addr;
	}
	
	public String getRemoteAddr() {
		if(addr==null){
			addr=channel.remoteAddress().toString();
		}
		return addr;
	}

}
