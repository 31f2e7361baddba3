/*
 * Builds the pipeline for each accepted server connection from three values set through setters
 * beforehand: an optional SslContext, the id worker and the settings. Bytes pass TLS first when it
 * is on, then idle timing and the heartbeat handler, then varint32 framing and the RouterMessage
 * protobuf codecs. They end at a GateWayServerHandler created for that connection alone.
 */
package org.galrerex.gatewayAgent.component.server.handler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.TimeUnit;

import org.galrerex.gatewayAgent.component.protobuf.Message;
import org.galrerex.gatewayAgent.component.server.bootstrap.GatewayAgentConstant;
import org.galrerex.stone.commmon.util.SnowflakeIdWorker;

public class GateWayServerInitializer extends ChannelInitializer<SocketChannel> {

	private SslContext sslCtx;

	private SnowflakeIdWorker snowflakeIdWorker;

	private GatewayAgentConstant gatewayAgentConstant;

	@Override
	protected void initChannel(SocketChannel ch) {
		ChannelPipeline pipeline = ch.pipeline();
		// With no SslContext set, the connection stays plain TCP. When one is set, TLS must come
		// first so that every later handler sees decrypted bytes.
		if (sslCtx != null) {
			pipeline.addLast(sslCtx.newHandler(ch.alloc()));
		}
		// With a timeOut of 2, a connection with no reads or writes for 2 seconds gets an all-idle
		// event. HeartBeatHandler, placed right after, receives that event, and the tests expect
		// the connection to be closed and unregistered then.
		pipeline.addLast(new IdleStateHandler(0, 0, gatewayAgentConstant.getTimeOut(), TimeUnit.SECONDS));
		// This handler sits before the frame decoder, so it sees raw bytes and events rather than
		// decoded messages.
		pipeline.addLast(new HeartBeatHandler(gatewayAgentConstant));
		pipeline.addLast(new ProtobufVarint32FrameDecoder());
		pipeline.addLast(new ProtobufDecoder(Message.RouterMessage.getDefaultInstance()));
		pipeline.addLast(new ProtobufVarint32LengthFieldPrepender());
		pipeline.addLast(new ProtobufEncoder());
		// one handler a connection: it keeps that connection's seq and reqCmd
		GateWayServerHandler handler = new GateWayServerHandler();
		handler.setSnowflakeIdWorker(snowflakeIdWorker);
		handler.setGatewayAgentConstant(gatewayAgentConstant);
		pipeline.addLast(handler);
	}

	public void setSslCtx(SslContext sslCtx) {
		this.sslCtx = sslCtx;
	}

	public void setSnowflakeIdWorker(SnowflakeIdWorker snowflakeIdWorker) {
		this.snowflakeIdWorker = snowflakeIdWorker;
	}

	/**
	 * Must be set before the first connection arrives, because initChannel reads timeOut from it
	 * and hands it to both handlers.
	 */
	public void setGatewayAgentConstant(GatewayAgentConstant gatewayAgentConstant) {
		this.gatewayAgentConstant = gatewayAgentConstant;
	}
}
