/*
 * Watches both directions of the pipeline, updating global and per-channel counters. It hands each
 * event to the hook EventManager returns, when there is one, before passing the event on.
 * channelActive creates the per-channel metrics, so it must run before any read or write reaches
 * this handler.
 */
package com.ai.ipu.push.server.metrics;

import com.ai.ipu.push.server.event.EventManager;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

public class ChannelMetricsHandler extends ChannelDuplexHandler {

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		ChannelMetrics.init(ctx.channel());
		MetricsCounters.incrementActiveChannels();
		MetricsCounters.incrementTotalChannels();
		if (EventManager.takeNettyHandlerEvent() != null)
			EventManager.takeNettyHandlerEvent().channelActive(ctx);
		super.channelActive(ctx);
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		ChannelMetrics.recordRead(ctx.channel());
		if (EventManager.takeNettyHandlerEvent() != null)
			EventManager.takeNettyHandlerEvent().channelRead(ctx,msg);
		super.channelRead(ctx, msg);
	}

	@Override
	public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
		// Counts one per write call, whatever the message size or the number of flushes.
		ChannelMetrics.recordWrite(ctx.channel());
		if (EventManager.takeNettyHandlerEvent() != null)
			EventManager.takeNettyHandlerEvent().write(ctx, msg, promise);
		ctx.write(msg, promise);
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		// Only the active count falls here; the total count only ever grows.
		MetricsCounters.decrementActiveChannels();
		if (EventManager.takeNettyHandlerEvent() != null)
			EventManager.takeNettyHandlerEvent().channelInactive(ctx);
		super.channelInactive(ctx);
	}

	@Override
	public void close(ChannelHandlerContext ctx, ChannelPromise promise) throws Exception {
		// Close is passed on unchanged; the counts are adjusted in channelInactive instead.
		super.close(ctx, promise);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		if (EventManager.takeNettyHandlerEvent() != null)
			EventManager.takeNettyHandlerEvent().exceptionCaught(ctx, cause);
		super.exceptionCaught(ctx, cause);
	}

}
