/*
 * Starts the MQTT push server by putting the CONNECT, PINGREQ and PUBLISH processers into
 * MqttProcesserManager's static registry and then binding a Netty server on the configured port.
 * Each accepted connection gets its own decoder, read-timeout and metrics handlers. One
 * MqttChannelHandler instance serves every connection. main blocks until the server channel
 * closes.
 */
package com.ai.ipu.push.server;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.auth.a.AllowAllAuthenticator;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.metrics.ChannelMetricsHandler;
import com.ai.ipu.push.server.mqtt.handler.MqttChannelHandler;
import com.ai.ipu.push.server.mqtt.processer.ConnectProcesser;
import com.ai.ipu.push.server.mqtt.processer.MqttProcesserManager;
import com.ai.ipu.push.server.mqtt.processer.PingReqProcesser;
import com.ai.ipu.push.server.mqtt.processer.PublishProcesser;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.timeout.ReadTimeoutHandler;

/**
 * 启动 MQTT 推送服务
 */
public class PushServer {
	static final transient ILogger log = IpuLoggerFactory.createLogger(PushServer.class.getName());

	public static void main(String[] args) throws Exception {
		// closeFuture().sync() parks the calling thread until the server channel is closed.
		start().closeFuture().sync();
	}

	/** 注册内置处理器，在配置的 port 上监听，返回服务端 Channel */
	public static Channel start() throws InterruptedException {
		// Registration comes before bind, so no connection can arrive before its processer exists;
		// registering a type again replaces the earlier processer.
		MqttProcesserManager.registerProcesser(MqttMessageType.CONNECT, new ConnectProcesser(new AllowAllAuthenticator()));
		MqttProcesserManager.registerProcesser(MqttMessageType.PINGREQ, new PingReqProcesser());
		MqttProcesserManager.registerProcesser(MqttMessageType.PUBLISH, new PublishProcesser());
		// Both values go through PushConfig, so -Dport and -DreadTimeout override push.properties;
		// a missing key gives null, and parseInt then throws NumberFormatException.
		int port = Integer.parseInt(PushConfig.getValue("port"));
		// The value is in seconds: with 2, a connection that reads nothing for 2 seconds gets a
		// ReadTimeoutException and is closed.
		int readTimeout = Integer.parseInt(PushConfig.getValue("readTimeout"));
		MqttChannelHandler handler = new MqttChannelHandler();
		// A single group given to group() serves as both the accepting and the child event loops.
		Channel server = new ServerBootstrap().group(new NioEventLoopGroup()).channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) {
						// Inbound bytes pass the decoder, the timeout, the metrics handler and
						// then the handler; writes from the handler travel back through the
						// metrics handler to MqttEncoder, so the codec must stay ahead of anything
						// that works on MqttMessage objects.
						ch.pipeline().addLast(new MqttDecoder(), MqttEncoder.INSTANCE, new ReadTimeoutHandler(readTimeout),
								new ChannelMetricsHandler(), handler);
					}
				}).bind(port).sync().channel();
		log.debug("MQTT 推送服务启动，端口：" + port);
		return server;
	}
}
