package com.ai.ipu.push.server.mqtt.processer;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

/**
 * 调用方为某一类报文注册的自定义处理，围绕该类报文的处理器执行
 */
public interface IMqttDefineProcesser {
	/** 处理器之前；返回 false 时不再处理此报文 */
	boolean doStart(ChannelHandlerContext ctx, MqttMessage msg);

	/** 处理器之后、写应答之前；返回 false 时不写应答 */
	boolean doProcesser(ChannelHandlerContext ctx, MqttMessage msg, MqttMessage ackMessage);

	/** 写应答之后 */
	void doEnd(ChannelHandlerContext ctx, MqttMessage msg, MqttMessage ackMessage);
}
