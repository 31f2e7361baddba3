/*
 * Inbound handler for RouterMessage replies that logs each message to the bLog logger and closes
 * the channel on any exception.
 */
package org.galrerex.gatewayAgent.component.client.handler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.galrerex.gatewayAgent.component.protobuf.Message;

public class GateWayClientHandler extends SimpleChannelInboundHandler<Message.RouterMessage> {

    protected final Logger logger = LogManager.getLogger("bLog");
    private volatile Channel channel;

    public GateWayClientHandler() {
        // Passing false turns off the automatic release after channelRead0, so this handler does
        // not release the messages it reads.
        super(false);
    }
    @Override
    public void channelRegistered(ChannelHandlerContext ctx){
        // Stores the channel when it registers with its event loop.
        channel = ctx.channel();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Message.RouterMessage msg) throws Exception {
        logger.info(msg);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        cause.printStackTrace();
        ctx.close();
    }
}
