/*
 * Closes connections that stay idle for both reading and writing. It reacts to IdleStateEvent user
 * events, as raised by Netty's IdleStateHandler. On ALL_IDLE it clears the channel from the
 * APPChannel registries in the same order GateWayServerHandler uses, then closes it.
 */
package org.galrerex.gatewayAgent.component.server.handler;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleStateEvent;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.galrerex.gatewayAgent.component.common.APPChannel;
import org.galrerex.gatewayAgent.component.server.bootstrap.GatewayAgentConstant;

public class HeartBeatHandler extends ChannelDuplexHandler {
		
	   protected final Logger logger = LogManager.getLogger(getClass());
	   private GatewayAgentConstant gatewayAgentConstant;

	   public HeartBeatHandler(GatewayAgentConstant gatewayAgentConstant){
		   this.gatewayAgentConstant=gatewayAgentConstant;
	   }

	   @Override
	   public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
	       // The event is passed down the pipeline first, so later handlers still see it even
	       // though this one may then close the channel.
	       super.userEventTriggered(ctx, evt);
	       if (evt instanceof IdleStateEvent) {
	           IdleStateEvent e = (IdleStateEvent) evt;
	           switch (e.state()) {
	               // Reader-only and writer-only idleness are ignored; a connection is dropped
	               // only when it has neither read nor written for the idle time.
	               case READER_IDLE:
	                   break;
	               case WRITER_IDLE:
	                   break;
	               case ALL_IDLE:
	            	   allIdle(ctx);
	                   break;
	           }
	       }
	   }

	   /**
	    * 读写都空闲时移除登记并关闭连接
	    */
	   private void allIdle(ChannelHandlerContext ctx) {
	       // The token is removed first so its tokenChannels entry can be found and cleared; a
	       // channel without a token skips that step.
	       String token = APPChannel.channelTokens.remove(ctx.channel().id().asLongText());
	       if(StringUtils.isNotBlank(token)) {
		        APPChannel.tokenChannels.remove(token);
	       }
	       APPChannel.channels.remove(ctx.channel());
	       APPChannel.channelsText.remove(ctx.channel().id().asLongText());
	       ctx.channel().close();
	   }



}
