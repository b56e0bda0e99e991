/*
 * Provides a lazily created shared pooled allocator, a copy of a buffer's readable bytes into a
 * new array, and sends of byte arrays on a Netty channel.
 */
package valvadex.agent.net.master;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;

import valvadex.agent.Configure;

public class BufferUtil {
	public static ByteBufAllocator MY_ALLOC = null;

	/**
	 * Synchronized so concurrent first calls create only one allocator; DIRECT_MEMORY_USED decides
	 * whether it prefers direct buffers.
	 */
	public synchronized static ByteBufAllocator getAllocator() {
		if (MY_ALLOC == null) {
			MY_ALLOC = new PooledByteBufAllocator(Configure.DIRECT_MEMORY_USED);
		}
		return MY_ALLOC;
	}

	/**
	 * Neither readerIndex nor writerIndex moves, so the caller still owns and must release b.
	 */
	public static byte[] ReadBuf(ByteBuf b) {
		byte[] msgBytes = null;
		if (b.hasArray()) {
			// 배열로 가져올수 있는 데이터는 배열로 한번에 가져옴
			msgBytes = java.util.Arrays.copyOfRange(b.array(), b.arrayOffset() + b.readerIndex(), b.arrayOffset() + b.writerIndex());
		} else {
			// 배열로 가져올 수 없는 버퍼면 새로 생성후 복사 (PooledDirectByteBuf)
			msgBytes = new byte[b.readableBytes()];
			b.getBytes(b.readerIndex(), msgBytes);
		}
		return msgBytes;
	}

	public static void write(Channel channel, byte[] src) {
		// wrappedBuffer shares src instead of copying it, so src must stay unchanged until the
		// write completes; write only queues, and a later flush sends.
		ByteBuf bytebuf = Unpooled.wrappedBuffer(src);
		channel.write(bytebuf);
	}

	public static void writeFlush(Channel channel, byte[] src) {
		ByteBuf bytebuf = Unpooled.wrappedBuffer(src);
		channel.writeAndFlush(bytebuf);
	}
}
