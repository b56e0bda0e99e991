/*
 * Reassembles framed messages from one TCP connection. Incoming chunks pile up in a per-connection
 * buffer. Each complete frame, a six-byte header followed by dataLen body bytes, becomes a NetData
 * that carries its body and channel and goes to ChildReqestProcess. handlerAdded must run before
 * any read because it creates the buffer, and handlerRemoved releases it.
 */
package valvadex.agent.net.master;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import java.net.SocketAddress;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.master.ChildReqestProcess;

@ChannelHandler.Sharable
public class ChildTcpHandler extends ChannelInboundHandlerAdapter {
	
	private boolean NATIVE_BUFFER_ENABLED = "true".equalsIgnoreCase(System.getProperty("native"));
	
	private SocketAddress remote;
	private ByteBuf buf ;
	private Configure conf = Configure.getInstance();
	
	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		remote = ctx.channel().remoteAddress();
	}
	
	@Override
	public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
		if(NATIVE_BUFFER_ENABLED){
			// The maximum capacity data_recv_buffer bounds how much unframed data one connection
			// can hold; 512 is only the starting size.
			buf = ctx.alloc().directBuffer(512, conf.data_recv_buffer);
		}else{
			buf = ctx.alloc().heapBuffer(512, conf.data_recv_buffer);
		}
	}
	
	@Override
	public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
		buf.release();
		buf = null;
	}
	
	protected ChildReqestProcess microAgentCore = ChildReqestProcess.getInstance();

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) {
	    ByteBuf m = ByteBuf.class.cast(msg);
		try {
			buf.writeBytes(m);
		} finally {
			// Released here because its bytes were already copied into buf.
			m.release();
		}
		if (buf.readableBytes() < NetData.headerLength()) {
			return;
		}
		// readHeader reads at absolute index 0. That works only because each pass calls
		// discardReadBytes, which shifts the next frame to the start of buf.
		for (NetData netData = NetData.readHeader(buf); hasFrame(ctx, netData); netData = NetData
				.readHeader(buf)) {

			ByteBuf headBuf = buf.readBytes(NetData.headerLength());
			ReferenceCountUtil.safeRelease(headBuf);
			buf.discardReadBytes();

			ByteBuf bodyBuf = buf.readBytes(netData.dataLen);
			byte[] bodyBytes = BufferUtil.ReadBuf(bodyBuf);
			ReferenceCountUtil.safeRelease(bodyBuf);
			buf.discardReadBytes();

			netData.data = bodyBytes;
			netData.channel = ctx.channel();

			microAgentCore.add(netData);
			
			if (buf.readableBytes() < NetData.headerLength()) {
				return;
			}
		}
	}

	private boolean hasFrame(ChannelHandlerContext ctx, NetData netData) {
		// A length that could never fit under maxCapacity drops the connection; e.g. with
		// data_recv_buffer 65536, bodies above 65530 bytes are refused.
		if (netData.dataLen < 0 || netData.dataLen > buf.maxCapacity() - NetData.headerLength()) {
			Logger.println("MasterAgentTcpHandler", "invalid data length " + netData.dataLen + " from " + remote);
			buf.clear();
			ctx.close();
			return false;
		}
		// Example: a header with dataLen 10 waits until 16 bytes are readable.
		return buf.readableBytes() >= NetData.headerLength() + netData.dataLen;
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		// Close the connection when an exception is raised.
		ctx.close();
		Logger.println("MasterAgentTcpHandler", cause);
	}
}
