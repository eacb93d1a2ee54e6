/*
 * Keeps one MsgMetrics per channel in a channel attribute and forwards each record call to it.
 * init must run on a channel before any record call, because those calls read the attribute and
 * use it without a null check.
 */
package com.ai.ipu.push.server.metrics;

import com.ai.ipu.push.server.metrics.a.MsgMetrics;

import io.netty.channel.Channel;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;

public class ChannelMetrics {
	private static final AttributeKey<MsgMetrics> METRICS_KEY = AttributeKey.valueOf("MsgMetrics");

	public static void init(Channel channel) {
		Attribute<MsgMetrics> attr = channel.attr(METRICS_KEY);
		attr.set(new MsgMetrics());
	}

	public static void recordRead(Channel channel) {
		MsgMetrics metrics = channel.attr(METRICS_KEY).get();
		metrics.recordRead();
	}

	public static void recordWrite(Channel channel) {
		MsgMetrics metrics = channel.attr(METRICS_KEY).get();
		metrics.recordWrite();
	}

	public static void recordBizRead(Channel channel) {
		MsgMetrics metrics = channel.attr(METRICS_KEY).get();
		metrics.recordBizRead();
	}

	public static void recordBizWrite(Channel channel) {
		MsgMetrics metrics = channel.attr(METRICS_KEY).get();
		metrics.recordBizWrite();
	}
}
