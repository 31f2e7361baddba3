/*
 * Starts the Netty TCP server and blocks the calling thread until the listening channel closes.
 * start picks NIO on Windows and epoll elsewhere, and sizes the event loops from the processor
 * count. It can build a self-signed TLS context, hands that to the injected
 * GateWayServerInitializer, then binds to the host and port from GatewayAgentConstant. Both event
 * loop groups are shut down in the finally block, whether binding fails or the server closes
 * normally.
 */
package org.galrerex.gatewayAgent.component.server.bootstrap;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.EpollChannelOption;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.galrerex.gatewayAgent.component.server.handler.GateWayServerInitializer;
import org.galrerex.stone.commmon.util.SnowflakeIdWorker;

@Component
 public class GateWayServer {
	    /**
	     * SSL is on when the JVM has an ssl system property of any value, for example -Dssl; the
	     * flag is read once, when the class loads.
	     */
	    static final boolean SSL = System.getProperty("ssl") != null;
		@Autowired
		GateWayServerInitializer gateWayServerInitializer;
		
		@Autowired
		SnowflakeIdWorker snowflakeIdWorker;
		
		@Autowired
		GatewayAgentConstant gatewayAgentConstant;
		
		private Channel channel;
	    
		public void start() throws Exception {
			final SslContext sslCtx;
	        if (SSL) {
	            // A new self-signed certificate and key are generated on every call to start.
	            SelfSignedCertificate ssc = new SelfSignedCertificate();
	            sslCtx = SslContextBuilder.forServer(ssc.certificate(), ssc.privateKey())
	                .build();
	        } else {
	            sslCtx = null;
	        }
	        
            // os.name decides the transport: a name beginning with win or Win, such as Windows,
            // selects NIO, and every other name selects epoll, which needs Linux native support.
            final String os =  System.getProperty("os.name");
            final Map<String,Object> option=new HashMap<String,Object>();
            option.put("snowflakeIdWorker", snowflakeIdWorker);
            option.put("router", gatewayAgentConstant.getRouter());
            option.put("timeOut", gatewayAgentConstant.getTimeOut());
            
            EventLoopGroup bossGroup ;
	        EventLoopGroup workerGroup ;
            if(os.startsWith("win")|| os.startsWith("Win")){
                // Boss threads are ten times the processor count and workers twice it; with 8
                // processors that is 80 and 16.
                bossGroup = new NioEventLoopGroup(Runtime.getRuntime().availableProcessors()*10);
                workerGroup = new NioEventLoopGroup(Runtime.getRuntime().availableProcessors()*2);
            }else{
                bossGroup = new EpollEventLoopGroup(Runtime.getRuntime().availableProcessors()*10);
                workerGroup = new EpollEventLoopGroup(Runtime.getRuntime().availableProcessors()*2);
            }
	        
	        try {
	            ServerBootstrap b = new ServerBootstrap();
	            b.group(bossGroup, workerGroup);
	            if(os.startsWith("win") || os.startsWith("Win")){
	                b.channel(NioServerSocketChannel.class);
	            }else{
	            	// SO_REUSEPORT lets several sockets bind the same port; it is an epoll-only
	            	// option, so it is set only in this branch.
	            	b.channel(EpollServerSocketChannel.class).option(EpollChannelOption.SO_REUSEPORT,true);
	            }
	            // The connect timeout is 120000 ms, two minutes. Pooled buffers are used for both
	            // the listening and the accepted channels, and accepted sockets get TCP_NODELAY
	            // and keep-alive.
	            b.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 120000)
	            		.option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
	            		.childOption(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
	            		.childOption(ChannelOption.TCP_NODELAY, true)
	            		.childOption(ChannelOption.SO_KEEPALIVE,true);
	            // The TLS context, or null when SSL is off, is given to the initializer before
	            // binding, so every accepted channel is set up after it is in place.
	            gateWayServerInitializer.setSslCtx(sslCtx);
	            b.handler(new LoggingHandler(LogLevel.INFO)).childHandler(gateWayServerInitializer);
	            // bind().sync() throws if the address cannot be bound; closeFuture().sync() then
	            // parks the thread until the server channel closes, so start does not return while
	            // serving.
	            channel = b.bind(gatewayAgentConstant.getInetHost(), gatewayAgentConstant.getPort()).sync().channel();
	            channel.closeFuture().sync();
	        } finally {
	            // shutdownGracefully returns a future at once and does not wait for the threads to
	            // end.
	            bossGroup.shutdownGracefully();
	            workerGroup.shutdownGracefully();
	        }
		}
}
