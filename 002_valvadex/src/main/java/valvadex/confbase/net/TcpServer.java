/*
 * Runs the TCP listener on a daemon thread, started once through getInstance. startup binds
 * listen_port with Netty, gives every accepted connection its own TcpHandler, and then blocks
 * until the server socket closes. run makes up to ten startup attempts, ten seconds apart, and
 * stops after the first attempt that returns normally. That happens only once a bound socket has
 * closed, so a later failure is not retried. Each attempt creates its own event loop groups and
 * shuts them down on exit, so a failed bind leaves no threads behind.
 */
package valvadex.confbase.net;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.BindException;

import valvadex.confbase.Configure;
import valvadex.confbase.Logger;
import valvadex.util.ThreadUtil;

public final class TcpServer extends Thread {

	private static TcpServer instance;

	public synchronized static TcpServer getInstance() {
		if (instance == null) {
			instance = new TcpServer();
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	public void run() {
		// A BindException, such as a busy port, is logged as its message only; other failures are
		// logged with the full exception.
		for (int i = 0; i < 10; i++) {
			try {
				startup(Configure.getInstance().listen_port);
				break;
			} catch (BindException e) {
				Logger.println("TcpServer", e.toString());
			} catch (Throwable t) {
				Logger.println("TcpServer", t);
			}
			ThreadUtil.sleep(10000);
		}
	}

	private void startup(int port) throws Exception {
		Configure conf = Configure.getInstance();
		EventLoopGroup bossGroup = new NioEventLoopGroup(2);
		// A thread count of 0 makes Netty pick its default size.
		EventLoopGroup workerGroup = new NioEventLoopGroup(0);// Worker 쓰레드 갯수 = cpu * 2
		try {
			ServerBootstrap b = new ServerBootstrap();
			b.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
					.option(ChannelOption.TCP_NODELAY, true).option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 5000)
					.option(ChannelOption.SO_BACKLOG, conf.net_so_backlog)
					.childOption(ChannelOption.SO_KEEPALIVE, true).option(ChannelOption.SO_REUSEADDR, conf.net_so_reuseaddr)
					.option(ChannelOption.SO_TIMEOUT, conf.net_so_timeout);

			// The pooled allocator is used only when direct memory is configured; otherwise
			// Netty's default allocator applies.
			if (Configure.DIRECT_MEMORY_USED)
				b.option(ChannelOption.ALLOCATOR, BufferUtil.getAllocator());

			b.childHandler(new ChannelInitializer<SocketChannel>() {
				@Override
				public void initChannel(SocketChannel ch) throws Exception {
					ChannelPipeline p = ch.pipeline();
					// A new handler per connection is needed because TcpHandler holds the
					// accumulation buffer for one stream.
					p.addLast(new TcpHandler());
				}
			});

			// Bind and start to accept incoming connections.
			ChannelFuture f = b.bind(port).sync();

			// A failed bind was already thrown by the sync() call above, so reaching this point
			// means the socket is listening.
			Logger.info("Listen Port " + port);
			// Wait until the server socket is closed.

			f.channel().closeFuture().addListener(new ChannelFutureListener() {
				public void operationComplete(ChannelFuture future) {
					Logger.println("TcpServer", "closed " + future.channel());
				}
			}).sync();
		} finally {
			// Runs both after a failed bind and after the socket closes, so each retry in run
			// starts with fresh groups.
			bossGroup.shutdownGracefully();
			workerGroup.shutdownGracefully();
		}
	}

}
