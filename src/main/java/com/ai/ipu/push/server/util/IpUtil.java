/*
 * Reads the host address or port from either end of a connection. A channel whose address is not
 * an InetSocketAddress fails with ClassCastException, and a null address gives
 * NullPointerException.
 */
package com.ai.ipu.push.server.util;

import java.net.InetSocketAddress;

import io.netty.channel.Channel;

/**
 * 连接两端的地址与端口
 */
public class IpUtil {
	public static String getLocalHost(Channel channel) {
		return ((InetSocketAddress) channel.localAddress()).getAddress().getHostAddress();
	}

	public static int getLocalPort(Channel channel) {
		return ((InetSocketAddress) channel.localAddress()).getPort();
	}

	public static String getRemoteHost(Channel channel) {
		return ((InetSocketAddress) channel.remoteAddress()).getAddress().getHostAddress();
	}

	public static int getRemotePort(Channel channel) {
		return ((InetSocketAddress) channel.remoteAddress()).getPort();
	}
}
