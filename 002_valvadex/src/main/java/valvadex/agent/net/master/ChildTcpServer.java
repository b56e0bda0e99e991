/*
 * Runs a Netty TCP server on master_listen_port in one daemon thread, started by the first
 * getInstance call. Each accepted connection gets its own ChildTcpHandler, so that handler's
 * per-connection fields are not shared. If startup throws, including when the port is taken, the
 * error is logged and binding is tried again after ten seconds. Once the server channel closes
 * normally, run returns and the thread ends.
 */
package valvadex.agent.net.master;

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

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.util.ThreadUtil;

public final class ChildTcpServer extends Thread {

	
	private static ChildTcpServer instance;
	/**
	 * Synchronized so the server thread is created and started at most once.
	 */
	public synchronized static ChildTcpServer getInstance(){
		if(instance==null){
			instance = new ChildTcpServer();
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}
	
	
	public void run() {
		for(;;){
			try {
				startup(Configure.getInstance().master_listen_port);
				return;
			} catch(BindException e){
				Logger.println(ChildTcpServer.class, e.toString());
			} catch (Throwable t) {
				Logger.println("MicroAgentTcpServer", t);
			}
			// Reached only after a failure, spacing retries ten seconds apart.
			ThreadUtil.sleep(10000);
		}
	}

	/**
	 * Blocks until the server channel closes, since both the bind and the close future are awaited
	 * with sync.
	 */
	private void startup(int port) throws Exception {
		Configure conf = Configure.getInstance();
		EventLoopGroup bossGroup = new NioEventLoopGroup(2);
		// A thread count of zero lets Netty choose its default number of event loops.
		EventLoopGroup workerGroup = new NioEventLoopGroup(0);

		try {
			ServerBootstrap b = new ServerBootstrap();
			b.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
					.option(ChannelOption.TCP_NODELAY, true) // 응답 즉시 전송
					.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 5000) //연결 타임 아웃
					.option(ChannelOption.SO_BACKLOG, conf.net_so_backlog) // 대기큐 사이즈 설정
					.childOption(ChannelOption.SO_KEEPALIVE, true)
					.option(ChannelOption.SO_REUSEADDR, conf.net_so_reuseaddr)
					.option(ChannelOption.SO_TIMEOUT, conf.net_so_timeout);
			// The shared pooled allocator is set on the listening channel only when direct memory
			// is configured; otherwise Netty's default stays.
			if(Configure.DIRECT_MEMORY_USED){
				b.option(ChannelOption.ALLOCATOR,BufferUtil.getAllocator());
			}
					
			b.childHandler(new ChannelInitializer<SocketChannel>() {

				public void initChannel(SocketChannel ch) throws Exception {
					ChannelPipeline p = ch.pipeline();
					p.addLast(new ChildTcpHandler());
				}
			});

			// Start the server.
			ChannelFuture f = b.bind(port).sync();

			// Wait until the server socket is closed.
			f.channel().closeFuture().addListener(
					new ChannelFutureListener() {
						public void operationComplete(ChannelFuture future) {
							Logger.println("MicroAgentTcpServer", "closed " + future.channel());
						}
					}).sync();

		} finally {
			// Shutting both groups down on every exit keeps each retry from leaving event-loop
			// threads behind.
			bossGroup.shutdownGracefully();
			workerGroup.shutdownGracefully();
		}
	}

}
