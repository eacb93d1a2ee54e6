/*
 * Callbacks for the single listener kept by EventManager; the tests expect a client that connects
 * and then stays silent to produce channelActive, channelRead, write, exceptionCaught, write,
 * channelInactive.
 */
package com.ai.ipu.push.server.event;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

/**
 * 连接事件监听，由调用方在 EventManager 注册
 */
public interface INettyHandlerEvent {
	void channelActive(ChannelHandlerContext ctx);

	void channelRead(ChannelHandlerContext ctx, Object msg);

	void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise);

	void channelInactive(ChannelHandlerContext ctx);

	void exceptionCaught(ChannelHandlerContext ctx, Throwable cause);
}
