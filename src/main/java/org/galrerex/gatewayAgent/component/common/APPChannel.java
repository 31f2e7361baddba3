/*
 * Process-wide registries of authenticated channels, shared through static fields.
 * GateWayServerHandler fills all four on an auth command: channels holds the Channel, channelsText
 * maps id text to ChannelId, channelTokens maps id text to token, and tokenChannels maps token to
 * id text. Both handlers clear a channel's entries on error, unregistration or idle. They look up
 * the token first, because tokenChannels is keyed by token.
 */
package org.galrerex.gatewayAgent.component.common;

import io.netty.channel.ChannelId;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.concurrent.GlobalEventExecutor;
import io.netty.util.internal.PlatformDependent;

import java.util.concurrent.ConcurrentMap;

public class APPChannel {
	/**
	 * 存放Channel
	 */
	public static final ChannelGroup channels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
	/**
	 * 存放ID
	 */
	public static final ConcurrentMap<String, ChannelId> channelsText = PlatformDependent.newConcurrentHashMap();
	/**
	 * 存放登陆的TOKEN
	 */
	public static final ConcurrentMap<String, String> channelTokens = PlatformDependent.newConcurrentHashMap();
	/**
	 * 存放登陆TOKEN和ID关系
	 */
	public static final ConcurrentMap<String, String> tokenChannels = PlatformDependent.newConcurrentHashMap();

}
