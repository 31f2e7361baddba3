/*
 * Builds the Netty pipeline for each client connection. Inbound bytes pass an all-idle timer,
 * varint32 length framing and protobuf decoding into RouterMessage. Outbound messages get protobuf
 * encoding and a varint32 length prefix. The heartbeat handler and the client handler come last.
 */
package org.galrerex.gatewayAgent.component.client.handler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.TimeUnit;

import org.galrerex.gatewayAgent.component.protobuf.Message;

public class GateWayClientInitializer extends ChannelInitializer<SocketChannel> {

    /** seconds without reads or writes before ClientHeartBeatHandler sends a heartbeat: well under the server's timeOut */
    private static final int HEART_BEAT_SECONDS = 5;

    @Override
    protected void initChannel(SocketChannel ch) {
        ChannelPipeline pipeline = ch.pipeline();
        // Reader and writer idle times of 0 turn those checks off, so only the all-idle event
        // fires. It comes after 5 seconds with neither a read nor a write and passes on to the
        // handlers added after this one.
        pipeline.addLast(new IdleStateHandler(0, 0, HEART_BEAT_SECONDS, TimeUnit.SECONDS));
        // Inbound data runs through the handlers front to back. The frame decoder must come before
        // ProtobufDecoder so that the decoder gets one whole message at a time.
        pipeline.addLast(new ProtobufVarint32FrameDecoder());
        pipeline.addLast(new ProtobufDecoder(Message.RouterMessage.getDefaultInstance()));
        // Outbound messages run back to front. ProtobufEncoder first turns a message into bytes,
        // then this prepender adds the varint32 length that the peer's frame decoder reads.
        pipeline.addLast(new ProtobufVarint32LengthFieldPrepender());
        pipeline.addLast(new ProtobufEncoder());
        pipeline.addLast(new ClientHeartBeatHandler());
        pipeline.addLast(new GateWayClientHandler());
    }
}
