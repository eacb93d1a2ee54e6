/*
 * Handles CONNECT by asking the authenticator about the channel, clientId, user name and password.
 * On success it stores the clientId on the channel and binds a new c built from the context under
 * that clientId, which replaces any earlier binding for that id. It writes the CONNACK itself and
 * also returns it. A refused client gets a bad-credentials return code, and its channel is closed.
 */
package com.ai.ipu.push.server.mqtt.processer;

import java.net.InetAddress;

import com.ai.ipu.push.server.auth.IAuthenticator;
import com.ai.ipu.push.server.b.SessionManager;
import com.ai.ipu.push.server.b.c;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttConnectPayload;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;

/**
 * CONNECT：鉴权，通过后以 clientId 为账号绑定会话；自己写出 CONNACK
 */
public class ConnectProcesser implements IMqttProcesser {
	private final IAuthenticator authenticator;

	public ConnectProcesser(IAuthenticator authenticator) {
		this.authenticator = authenticator;
	}

	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) throws Exception {
		MqttConnectPayload payload = (MqttConnectPayload) msg.payload();
		String clientId = payload.clientIdentifier();
		boolean valid = authenticator.checkValid(ctx.channel(), clientId, payload.userName(), payload.password());
		if (valid) {
			// Stored first so that later PINGREQ and PUBLISH on this channel can find their
			// clientId, and NettyAttrUtil.takeSession can match the bound channel against this
			// one.
			NettyAttrUtil.setClientId(ctx.channel(), clientId);
			c session = new c(ctx);
			long now = System.currentTimeMillis();
			// The address of the server's own machine, not the client's.
			session.setHost(InetAddress.getLocalHost().getHostAddress());
			session.setBindTime(now);
			// Heartbeat starts at bind time, so a later PINGREQ gives a larger value once any time
			// has passed.
			session.setHeartbeat(now);
			SessionManager.getInstance().a(clientId, session);
		}
		MqttMessage ack = MqttMessageBuilders.connAck().returnCode(valid ? MqttConnectReturnCode.CONNECTION_ACCEPTED
				: MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD).build();
		ChannelFuture written = ctx.writeAndFlush(ack);
		// CLOSE runs only after the write completes, so the client still receives the refusal code
		// before the close.
		if (!valid)
			written.addListener(ChannelFutureListener.CLOSE);
		return ack;
	}
}
