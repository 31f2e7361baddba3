/*
 * Handles decoded RouterMessage frames on the server side. Each request's payload is parsed as
 * JSON and stamped with command, sequence, a fresh trace id, the channel id and the remote
 * address, and its command is classified by prefix. Other commands containing auth record the
 * channel and its token in the APPChannel registries, and one reply is written per non-empty
 * frame. The last command and sequence are kept in fields, so exceptionCaught can answer a JSON
 * error with them; other errors and unregistration clear the channel from the registries.
 */
package org.galrerex.gatewayAgent.component.server.handler;

import com.google.gson.JsonSyntaxException;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelId;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.CollectionUtils;
import org.galrerex.gatewayAgent.component.common.APPChannel;
import org.galrerex.gatewayAgent.component.protobuf.Message;
import org.galrerex.gatewayAgent.component.server.bootstrap.GatewayAgentConstant;
import org.galrerex.stone.commmon.util.JsonUtil;
import org.galrerex.stone.commmon.util.SnowflakeIdWorker;
import org.galrerex.stone.commmon.util.ValueUtils;

public class GateWayServerHandler extends SimpleChannelInboundHandler<Message.RouterMessage> {
	   
	protected final Logger logger = LogManager.getLogger("bLog");

	/** the msg token holds a Map<String, String>: no other class is read from it */
	private static final ObjectInputFilter TOKEN_FILTER = ObjectInputFilter.Config.createFilter(
			"java.util.HashMap;java.util.LinkedHashMap;java.util.Map$Entry;java.lang.String;!*");

	private SnowflakeIdWorker snowflakeIdWorker;

	private GatewayAgentConstant gatewayAgentConstant;

	/**
	 * Sequence of the request being handled, or the last one handled; exceptionCaught echoes it
	 * back, so it is written before any step that can throw.
	 */
	private long seq;

	/**
	 * Command name kept beside seq for the same error reply.
	 */
	private String reqCmd;

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		super.channelActive(ctx);
	}

	/**
	 * Requests run in list order, and each updates seq and reqCmd before parsing, so an exception
	 * reports the request that caused it and the rest of the frame is not handled.
	 */
	@SuppressWarnings({"resource", "unchecked"})
	@Override
	protected void channelRead0(ChannelHandlerContext ctx, Message.RouterMessage msgRequest) throws Exception {
		List<Message.RouterRequest> requestList = msgRequest.getRequestList();//// 可以是多个命令, 每个命求的编号唯一
		// An empty frame gets no reply at all.
		if (CollectionUtils.isEmpty(requestList)) {
			return;
		}
		final String clientId = getClientIdString(ctx);
		final String remoteAddress = ctx.channel().remoteAddress().toString();
		//// 总处理开始
		final long start = System.currentTimeMillis(); // 毫秒

		for (Message.RouterRequest request : requestList) {
			//// 单个处理开始
			final String reqCmd = request.getCmd().getCommand(); //// 命令名.
			this.reqCmd = reqCmd;
			final long seq = request.getSeq(); //// 命令唯一id.
			this.seq = seq;
			Message.RouterResponse.Builder response = Message.RouterResponse.newBuilder();
			// The payload bytes are read as UTF-8 JSON; when ValueUtils.isNull flags the text, an
			// empty map is used, so the fields below can still be added. If parsing throws
			// JsonSyntaxException, exceptionCaught answers it.
			String data = new String(request.getSerializedData().toByteArray(), "utf-8");
			Map<String, Object> dataJson = ValueUtils.isNull(data)? new HashMap<String, Object>() : JsonUtil.json2Map(data);
			
			// These keys are written after parsing, so client-sent values under cmd, seq, traceId,
			// clientId or remoteAddress are replaced by server-side ones.
			dataJson.put("cmd", reqCmd);
			dataJson.put("seq", seq);
			dataJson.put("traceId", this.snowflakeIdWorker.nextId());
			dataJson.put("clientId", clientId);
			dataJson.put("remoteAddress", remoteAddress);
			
			// Routing uses only the prefix: urlUserList becomes url, msgSend becomes msg, the
			// exact heartbeat command is skipped, and any other name stays as sent.
			String reqAdress = reqCmd;
			if(reqAdress.startsWith("url")) {
				reqAdress = "url";
			}else if(reqAdress.startsWith("msg")) {
				reqAdress = "msg";
				// A msg command's JSON must carry a token field holding a Base64 Java-serialized
				// map with at least one entry. A missing field, bad Base64 or an empty map throws,
				// and exceptionCaught then closes the channel. The filter is set before readObject
				// so it applies to every object read.
				try (
				        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(dataJson.get("token").toString())))
				) {
					ois.setObjectInputFilter(TOKEN_FILTER);
					Map<String, String> channelId = (Map<String, String>) ois.readObject();
					Map.Entry<String, String> onlyElement = channelId.entrySet().iterator().next();
					onlyElement.setValue(reqAdress);
				}      
			}else if(reqAdress.equals("client@connect@heart")) {
				continue;
			}
			// Only commands outside the url and msg prefixes can register, since those were
			// rewritten above; user.auth.login registers, urlauth does not. The token is stored
			// both ways, token to id text and back, next to the channel and its ChannelId.
			if(reqAdress.contains("auth")) {
				Channel channel = ctx.channel();
				ChannelId channelId = channel.id();
				APPChannel.tokenChannels.put(ValueUtils.isStringNull(dataJson.get("token")), channelId.asLongText());
		        APPChannel.channelTokens.put(channelId.asLongText(), ValueUtils.isStringNull(dataJson.get("token")));
		        APPChannel.channels.add(channel);
		        APPChannel.channelsText.put(channelId.asLongText(),channelId);
			}

		}
		// One empty RouterMessage is sent after the loop, whatever the number of requests, even
		// for frames made only of heartbeats.
		Message.RouterMessage.Builder msg = Message.RouterMessage.newBuilder();
		ctx.writeAndFlush(msg);
	}

	/**
	 * get ClientID
	 */
	private String getClientIdString(ChannelHandlerContext ctx) throws IOException {
		return ctx.channel().id().asLongText();
	}

	/**
	 * Flushes anything still buffered once the current read batch is done.
	 */
	public void channelReadComplete(ChannelHandlerContext ctx) {
		ctx.flush();
	}

	/**
	 * JSON errors get a reply with the last seq and reqCmd, the router and result code 2, and the
	 * connection stays open. Any other error removes the channel from the registries, closes it
	 * and logs the stack trace.
	 */
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		Message.RouterMessage.Builder msg = Message.RouterMessage.newBuilder();
		Message.RouterResponse.Builder resp = Message.RouterResponse.newBuilder();
		resp.setSeq(ValueUtils.isLongNull(this.seq));
		resp.setRouter(gatewayAgentConstant.getRouter());
	    Message.Command.Builder cmd = Message.Command.newBuilder();
	    cmd.setCommand(ValueUtils.isStringNull(this.reqCmd));
		if(cause instanceof JsonSyntaxException) {
			Message.Result.Builder result = Message.Result.newBuilder();
			resp.setCmd(cmd);
			result.setCode(2);
			resp.setResult(result);
			msg.addResponse(resp);
			ctx.writeAndFlush(msg);
	        return;
		}
        // Removal takes the token from channelTokens first, because tokenChannels can only be
        // cleared by token; a channel that never authenticated has no token and skips that step.
        String token = APPChannel.channelTokens.remove(ctx.channel().id().asLongText());
        if(StringUtils.isNotBlank(token)) {
	        APPChannel.tokenChannels.remove(token);
        }
        APPChannel.channels.remove(ctx.channel());
        APPChannel.channelsText.remove(ctx.channel().id().asLongText());
		ctx.close();
		logger.error(ExceptionUtils.getStackTrace(cause));
		cause.printStackTrace();
	}

	/**
	 * @Description 登出时remove掉map
	 */
	@Override
	public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
       // Runs for every channel leaving its event loop, so a closed channel's entries go even
       // without an error; removing keys that were never added changes nothing.
       String token = APPChannel.channelTokens.remove(ctx.channel().id().asLongText());
       if(StringUtils.isNotBlank(token)) {
	        APPChannel.tokenChannels.remove(token);
       }
       APPChannel.channels.remove(ctx.channel());
       APPChannel.channelsText.remove(ctx.channel().id().asLongText());
       super.channelUnregistered(ctx);
	}

	public SnowflakeIdWorker getSnowflakeIdWorker() {
		return snowflakeIdWorker;
	}

	/**
	 * channelRead0 calls nextId on this worker for every request, so it must be set before the
	 * channel reads anything.
	 */
	public void setSnowflakeIdWorker(SnowflakeIdWorker snowflakeIdWorker) {
		this.snowflakeIdWorker = snowflakeIdWorker;
	}

	public GatewayAgentConstant getGatewayAgentConstant() {
		return gatewayAgentConstant;
	}

	/**
	 * The router in every JSON error reply comes from this constant, so it must be set before
	 * exceptionCaught can run.
	 */
	public void setGatewayAgentConstant(GatewayAgentConstant gatewayAgentConstant) {
		this.gatewayAgentConstant = gatewayAgentConstant;
	}

	public long getSeq() {
		return seq;
	}

	public void setSeq(long seq) {
		this.seq = seq;
	}

	public String getReqCmd() {
		return reqCmd;
	}

	public void setReqCmd(String reqCmd) {
		this.reqCmd = reqCmd;
	}
	
	
}
