/*
 * Dispatches each decoded MQTT message by type to a processor from MqttProcesserManager. An
 * optional define-processor for the same type is called before, after and at the end of
 * processing. A returned acknowledgement is written back unless the request was QoS 0, and a
 * DISCONNECT reply closes the channel once it is sent. When the channel goes inactive, the handler
 * releases client data and reports the disconnect.
 */
package com.ai.ipu.push.server.mqtt.handler;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.net.udp.UdpUtil;
import com.ai.ipu.common.date.TimeUtil;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.processer.IMqttDefineProcesser;
import com.ai.ipu.push.server.mqtt.processer.IMqttProcesser;
import com.ai.ipu.push.server.mqtt.processer.MqttProcesserManager;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageFactory;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.timeout.ReadTimeoutException;

@ChannelHandler.Sharable
public class MqttChannelHandler extends ChannelInboundHandlerAdapter {
    static final transient ILogger log = IpuLoggerFactory.createLogger(MqttChannelHandler.class.getName());

    private boolean debugEnabled = false;

    public void channelRegistered(ChannelHandlerContext ctx)
            throws Exception {
        super.channelRegistered(ctx);
    }

    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        if (this.debugEnabled)
            log.debug("连上可用连接：[ClientId]:" + NettyAttrUtil.takeClientId(ctx.channel()) + " ,channel:"
                    + ctx.channel());
    }

    public void channelInactive(ChannelHandlerContext ctx)
            throws Exception {
        super.channelInactive(ctx);
        NettyAttrUtil.releaseClient(ctx.channel());
        logDisconnect(ctx.channel());
    }

    public void channelRead(ChannelHandlerContext ctx, Object message)
            throws Exception {
        // The cast assumes an MQTT decoder sits ahead of this handler; any other message type
        // throws here and is passed to exceptionCaught.
        MqttMessage msg = (MqttMessage) message;
        if (msg == null || msg.fixedHeader() == null)
            return;
       
        IMqttDefineProcesser defineProcesser = MqttProcesserManager.getDefineProcesser(msg.fixedHeader().messageType());

		if (defineProcesser != null) {
			// doStart returning false ends handling of this message, so neither the processor nor
			// the later hooks run.
			boolean isContinue = defineProcesser.doStart(ctx, msg);
			if (!isContinue) {
				return;
			}
		}
        IMqttProcesser processer = MqttProcesserManager.getProcesser(msg.fixedHeader().messageType());
        // With no processor for this type there is no reply, and neither doProcesser nor doEnd
        // runs.
        if (processer==null) {
			return;
		}
        if (this.debugEnabled) {
            log.debug("[channelRead][ClientId]:" + NettyAttrUtil.takeClientId(ctx.channel()) + ",channel:" +
                    ctx.channel());
        }
        MqttMessage ackMessage  = processer.process(ctx,msg);
       
        
        if (defineProcesser!=null) {
			// doProcesser sees the ack before it is written; returning false skips both the write
			// and doEnd.
			boolean isContinue = defineProcesser.doProcesser(ctx, msg, ackMessage);
			if (!isContinue) {
				return;
			}
		}
        // For example, a QoS 1 PUBLISH whose processor returns a PUBACK gets it written, but at
        // QoS 0 nothing is sent even if an ack was built.
        if (ackMessage != null && msg.fixedHeader().qosLevel() != MqttQoS.AT_MOST_ONCE) {
            if (ctx.channel().isOpen()) {
                // A DISCONNECT reply closes the channel after the write completes; other replies
                // close it only when the write fails.
                if (ackMessage.fixedHeader().messageType() == MqttMessageType.DISCONNECT)
                    ctx.writeAndFlush(ackMessage).addListener(ChannelFutureListener.CLOSE);
                else {
                    ctx.writeAndFlush(ackMessage).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
                }
            }
        }
        // doEnd runs whether or not an ack was written, including when the channel was no longer
        // open.
        if (defineProcesser != null) {
			defineProcesser.doEnd(ctx, msg, ackMessage);
		}
    }

    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        try {
            // On a read timeout a PINGRESP is queued with write, not writeAndFlush, before the
            // close below.
            if (cause instanceof ReadTimeoutException) {
                MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.PINGRESP, false, MqttQoS.AT_MOST_ONCE, false, 0);
                MqttMessage message = MqttMessageFactory.newMessage(header, null, null);
                ctx.write(message).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
            }
        }catch (Throwable t) {
			t.printStackTrace();
		}
        cause.printStackTrace();
        // Every exception ends the connection, which in turn leads to channelInactive's release
        // and disconnect report.
        ctx.close();
    }

    private void logDisconnect(Channel channel) {
        try {
            // The record is sent over UDP only when both values are configured; otherwise it goes
            // only to the debug log.
            String udpHost = PushConfig.getValue("udpLogHost");
            String udpPort = PushConfig.getValue("udpLogPort");

            StringBuilder udpLog = new StringBuilder();
            // Each field is written as name:value followed by ##, in this order, so a record looks
            // like event:...##clientId:c1##localHost:...##localPort:1883##...
            udpLog.append("event:" + "断开连接").append("##");
            udpLog.append("clientId:" + NettyAttrUtil.takeClientId(channel)).append("##");
            udpLog.append("localHost:" + IpUtil.getLocalHost(channel)).append("##");
            udpLog.append("localPort:" + IpUtil.getLocalPort(channel)).append("##");
            udpLog.append("time:" + TimeUtil.getSysTime()).append("##");
            udpLog.append("remoteHost:" + IpUtil.getRemoteHost(channel)).append("##");
            udpLog.append("remotePort:" + IpUtil.getRemotePort(channel)).append("##");

            if (udpHost != null && udpPort != null) {
                // A non-numeric udpLogPort throws NumberFormatException, which the catch below
                // prints without affecting the disconnect.
                UdpUtil.send(udpHost, Integer.parseInt(udpPort), udpLog.toString());
            }
            log.debug(udpLog.toString());
        }catch (Exception e) {
			e.printStackTrace();
		}
    }
}
