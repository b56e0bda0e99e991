/*
 * Reassembles length-prefixed frames from a TCP byte stream and hands each complete frame to
 * ReqestProcess. Incoming chunks are appended to one accumulation buffer per handler. Whenever a
 * full header plus body is present, the header is dropped, the body is copied out, and read bytes
 * are discarded, so the next header always starts at index 0, where NetData.readHeader expects it.
 * The buffer is allocated in handlerAdded and released in handlerRemoved, and TcpServer creates a
 * new handler for each connection.
 */
package valvadex.confbase.net;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import java.net.SocketAddress;

import valvadex.confbase.Configure;
import valvadex.confbase.Logger;
import valvadex.confbase.clients.ReqestProcess;

@ChannelHandler.Sharable
public class TcpHandler extends ChannelInboundHandlerAdapter {

	/**
	 * Setting the system property "native" to true makes the accumulation buffer use direct memory
	 * instead of heap memory.
	 */
	private boolean NATIVE_BUFFER_ENABLED = "true".equalsIgnoreCase(System.getProperty("native"));

	private SocketAddress remote;
	private ByteBuf buf;
	private Configure conf = Configure.getInstance();

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		remote = ctx.channel().remoteAddress();
	}

	@Override
	public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
		if (NATIVE_BUFFER_ENABLED) {
			// Starts at 512 bytes and can grow only up to data_recv_buffer, so a chunk that would
			// push it past that limit cannot be appended.
			buf = ctx.alloc().directBuffer(512, conf.data_recv_buffer);
		} else {
			buf = ctx.alloc().heapBuffer(512, conf.data_recv_buffer);
		}
	}

	@Override
	public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
		buf.release();
		buf = null;
	}

	protected ReqestProcess processCore = ReqestProcess.getInstance();

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) {
		ByteBuf m = (ByteBuf) msg;
		buf.writeBytes(m);
		// The incoming chunk is released once it is copied, since this handler does not pass it
		// further down the pipeline.
		m.release();
		if (buf.readableBytes() < NetData.headerLength()) {
			return;
		}
		NetData netData = NetData.readHeader(buf);
		// Example: a header with dataLen 10 needs 16 readable bytes; with 20 buffered, one frame
		// is dispatched and the remaining 4, fewer than a header, wait for more data.
		while (buf.readableBytes() >= NetData.headerLength() + netData.dataLen) {
			// 헤더를 삭제한다.
			ByteBuf headBuf = buf.readBytes(NetData.headerLength());
			ReferenceCountUtil.safeRelease(headBuf);
			buf.discardReadBytes();

			// 바디를 읽어들인다.
			ByteBuf bodyBuf = buf.readBytes(netData.dataLen);
			byte[] bodyBytes = BufferUtil.ReadBuf(bodyBuf);
			ReferenceCountUtil.safeRelease(bodyBuf);
			buf.discardReadBytes();

			netData.data = bodyBytes;
			netData.channel = ctx.channel();
			processCore.add(netData);

			if (buf.readableBytes() < NetData.headerLength()) {
				return;
			}
			// Each frame gets a new NetData, so objects already handed to processCore are not
			// changed.
			netData = NetData.readHeader(buf);
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		// Closing the channel also removes this handler, which releases the accumulation buffer.
		ctx.close();
		Logger.println("TcpHandler", cause);
	}

}
