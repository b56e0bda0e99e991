/*
 * Helpers for Netty byte buffers: a lazily created shared pooled allocator, copying a buffer's
 * readable bytes into an array, and writing a byte array to a channel.
 */
package valvadex.confbase.net;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;

import valvadex.confbase.Configure;

public class BufferUtil {
	public static ByteBufAllocator MY_ALLOC = null;

	/**
	 * Created on first use and then shared; Configure.DIRECT_MEMORY_USED sets whether the pool
	 * prefers direct memory.
	 */
	public synchronized static ByteBufAllocator getAllocator() {
		if (MY_ALLOC == null) {
			MY_ALLOC = new PooledByteBufAllocator(Configure.DIRECT_MEMORY_USED);
		}
		return MY_ALLOC;
	}

	/**
	 * Copies only the bytes from readerIndex to writerIndex and leaves both indexes unchanged; on
	 * an array-backed buffer the arrayOffset is added to both ends.
	 */
	public static byte[] ReadBuf(ByteBuf b) {
		byte[] msgBytes = null;
		if (b.hasArray()) {
			msgBytes = java.util.Arrays.copyOfRange(b.array(), b.arrayOffset() + b.readerIndex(), b.arrayOffset() + b.writerIndex());
		} else {
			msgBytes = new byte[b.readableBytes()];
			b.getBytes(b.readerIndex(), msgBytes);
		}
		return msgBytes;

	}

	public static void write(Channel channel, byte[] src) {

		// wrappedBuffer does not copy, so src must not be changed until the write has gone out.
		ByteBuf bytebuf = Unpooled.wrappedBuffer(src);
		channel.write(bytebuf);

	}

	public static void writeFlush(Channel channel, byte[] src) {
		ByteBuf bytebuf = Unpooled.wrappedBuffer(src);
		channel.writeAndFlush(bytebuf);
	}

}
