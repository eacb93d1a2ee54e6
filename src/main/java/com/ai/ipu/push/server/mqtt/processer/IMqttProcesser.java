package com.ai.ipu.push.server.mqtt.processer;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

/**
 * 某一类 MQTT 报文的处理器
 */
public interface IMqttProcesser {
	/** 处理报文，返回应答报文，没有时为 null */
	MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) throws Exception;
}
