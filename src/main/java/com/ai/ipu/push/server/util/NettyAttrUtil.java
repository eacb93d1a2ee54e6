/*
 * Keeps each channel's clientId in a channel attribute and checks it against SessionManager's
 * binding, so that a connection acts only on its own binding. When a clientId reconnects,
 * takeSession on the older channel sees a different channel and returns null. The older channel's
 * releaseClient then leaves the newer binding in place.
 */
package com.ai.ipu.push.server.util;

import com.ai.ipu.push.server.b.SessionManager;
import com.ai.ipu.push.server.b.c;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

/**
 * 连接上的属性
 */
public class NettyAttrUtil {
	private static final AttributeKey<String> CLIENT_ID_KEY = AttributeKey.valueOf("clientId");

	/** CONNECT 通过后记下的 clientId，没有时为 null */
	public static String takeClientId(Channel channel) {
		return channel.attr(CLIENT_ID_KEY).get();
	}

	public static void setClientId(Channel channel, String clientId) {
		channel.attr(CLIENT_ID_KEY).set(clientId);
	}

	/** clientId 下绑定的会话属于本连接时返回它，否则 null */
	public static c takeSession(Channel channel) {
		c session = SessionManager.getInstance().c(takeClientId(channel));
		return session != null && session.getChannel() == channel ? session : null;
	}

	/** 连接断开：移除本连接的会话，同一 clientId 的新连接保留自己的会话 */
	public static void releaseClient(Channel channel) {
		if (takeSession(channel) != null)
			SessionManager.getInstance().d(takeClientId(channel));
	}
}
