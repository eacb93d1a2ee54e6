/*
 * Writes PINGRESP directly and also returns it. The heartbeat is set to the current time only when
 * the c bound under this channel's clientId belongs to this channel; a stale or missing binding is
 * left untouched.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.push.server.b.c;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

/**
 * PINGREQ：更新本连接会话的心跳时间；自己写出 PINGRESP
 */
public class PingReqProcesser implements IMqttProcesser {
	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) {
		c session = NettyAttrUtil.takeSession(ctx.channel());
		if (session != null)
			session.setHeartbeat(System.currentTimeMillis());
		ctx.writeAndFlush(MqttMessage.PINGRESP);
		return MqttMessage.PINGRESP;
	}
}
