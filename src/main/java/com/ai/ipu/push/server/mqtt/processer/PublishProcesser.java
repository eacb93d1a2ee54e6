/*
 * Relays a PUBLISH to the channel bound under the account named by the topic, always as QoS 0 with
 * packet id 0. QoS 1 senders get back a PUBACK with their own packet id, whether or not anyone is
 * bound under the topic. A channel without a clientId gets DISCONNECT returned, and nothing is
 * forwarded.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.push.server.b.SessionManager;
import com.ai.ipu.push.server.b.c;
import com.ai.ipu.push.server.metrics.ChannelMetrics;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;
import io.netty.handler.codec.mqtt.MqttQoS;

/**
 * PUBLISH：推送给主题所指账号的连接（QoS 0），未 CONNECT 的连接回 DISCONNECT
 */
public class PublishProcesser implements IMqttProcesser {
	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) {
		MqttPublishMessage publish = (MqttPublishMessage) msg;
		if (NettyAttrUtil.takeClientId(ctx.channel()) == null) {
			// The incoming payload is a reference-counted buffer, so any path that does not pass
			// it on must release it.
			publish.release();
			return MqttMessage.DISCONNECT;
		}
		ChannelMetrics.recordBizRead(ctx.channel());
		String topic = publish.variableHeader().topicName();
		c session = SessionManager.getInstance().c(topic);
		if (session != null) {
			// 报文体交给推送报文，写出后由编码器释放
			MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.PUBLISH, false, MqttQoS.AT_MOST_ONCE, false, 0);
			// The payload moves into the new message without retain, so the encoder frees it after
			// writing, and the inbound message must not also be released on this path.
			session.getChannel().writeAndFlush(
					new MqttPublishMessage(header, new MqttPublishVariableHeader(topic, 0), publish.payload()));
			// The business write is counted on the receiver's channel and the read on the
			// sender's, at the time of the write call rather than when it completes.
			ChannelMetrics.recordBizWrite(session.getChannel());
		} else {
			publish.release();
		}
		// QoS 0 and QoS 2 return null; for example, messageId 7 sent at QoS 1 comes back as PUBACK
		// 7.
		if (publish.fixedHeader().qosLevel() == MqttQoS.AT_LEAST_ONCE)
			return MqttMessageBuilders.pubAck().packetId(publish.variableHeader().packetId()).build();
		return null;
	}
}
