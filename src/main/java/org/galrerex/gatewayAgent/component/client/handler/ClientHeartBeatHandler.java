/*
 * Turns idle events into heartbeats. When an IdleStateEvent arrives, it builds a RouterMessage
 * holding one request with sequence 0, router "0" and command client@connect@heart, and writes it
 * to the channel. The event is forwarded down the pipeline before the heartbeat is sent, and other
 * user events are only forwarded.
 */
package org.galrerex.gatewayAgent.component.client.handler;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.galrerex.gatewayAgent.component.protobuf.Message;

public class ClientHeartBeatHandler extends ChannelDuplexHandler {

    protected final Logger logger = LogManager.getLogger(this.getClass());

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception{
        super.userEventTriggered(ctx, evt);
        if (evt instanceof IdleStateEvent) {
            //发送心跳
            Message.RouterMessage.Builder msg = Message.RouterMessage.newBuilder();
            Message.RouterRequest.Builder request = Message.RouterRequest.newBuilder();
            request.setSeq(0L);
            request.setRouter("0");
            Message.Command.Builder cmd = Message.Command.newBuilder();
            cmd.setCommand("client@connect@heart");
            request.setCmd(cmd);
            msg.addRequest(request);
            IdleStateEvent e = (IdleStateEvent) evt;
            // Reader, writer and all-idle states all lead to the same write, so a heartbeat goes
            // out whichever timeout fired.
            if (e.state() == IdleState.READER_IDLE) {
                // The builder itself is written without calling build, and writing through ctx
                // sends it only to the outbound handlers placed before this one.
                ctx.writeAndFlush(msg);
            } else if (e.state() == IdleState.WRITER_IDLE) {
                ctx.writeAndFlush(msg);
            } else if (e.state() == IdleState.ALL_IDLE) {
                ctx.writeAndFlush(msg);
            }
        }
    }

}
