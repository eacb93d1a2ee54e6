/*
 * Runs the real server from PushServer.start on a free port with a 2-second read timeout, and
 * drives it with Netty MQTT clients on one shared event loop. The processer registry, event
 * listener, session bindings and metrics counters are static and shared across tests. Tests that
 * swap a processer or listener therefore restore it in finally, and the metric tests first wait
 * for the active channel count to return to zero. Each Client queues every decoded message, and
 * take checks the type of the next one.
 */
package com.ai.ipu.push.server;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ai.ipu.push.server.b.SessionManager;
import com.ai.ipu.push.server.b.c;
import com.ai.ipu.push.server.event.EventManager;
import com.ai.ipu.push.server.event.INettyHandlerEvent;
import com.ai.ipu.push.server.metrics.MetricsCounters;
import com.ai.ipu.push.server.metrics.a.MsgMetrics;
import com.ai.ipu.push.server.mqtt.processer.*;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.*;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.mqtt.*;
import io.netty.util.AttributeKey;

/**
 * 经 PushServer.start 组装、监听 -Dport 的服务端，客户端用 Netty 的 MQTT 编解码
 */
public class PushServerTest {
	static final NioEventLoopGroup GROUP = new NioEventLoopGroup(1);
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		// Binding port 0 yields a free port, which is closed again and handed to the server
		// through the port property.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Set before start, because PushConfig reads system properties on each getValue call.
		System.setProperty("port", "" + port);
		// Two seconds of silence closes a connection, which the ping and event-listener tests wait
		// for.
		System.setProperty("readTimeout", "2");
		PushServer.start();
	}

	static class Client {
		/**
		 * Filled on the client event loop and drained by the test thread, hence a blocking queue.
		 */
		final BlockingQueue<MqttMessage> received = new LinkedBlockingQueue<>();
		final Channel channel;

		Client() throws Exception {
			channel = new Bootstrap().group(GROUP).channel(NioSocketChannel.class).handler(new ChannelInitializer<SocketChannel>() {
				@Override
				protected void initChannel(SocketChannel ch) {
					ch.pipeline().addLast(new MqttDecoder(), MqttEncoder.INSTANCE, new ChannelInboundHandlerAdapter() {
						@Override
						public void channelRead(ChannelHandlerContext ctx, Object msg) {
							// Every inbound message is queued, including ones a test never takes,
							// and a later take sees them first.
							received.add((MqttMessage) msg);
						}
					});
				}
			}).connect("127.0.0.1", port).sync().channel();
		}

		static Client connect(String clientId) throws Exception {
			Client client = new Client();
			assertEquals(MqttConnectReturnCode.CONNECTION_ACCEPTED, client.connAck(clientId));
			return client;
		}

		MqttConnectReturnCode connAck(String clientId) throws Exception {
			channel.writeAndFlush(MqttMessageBuilders.connect().clientId(clientId).build());
			// Waits up to 5 seconds for the next message and fails unless it is a CONNACK.
			return ((MqttConnAckMessage) take(MqttMessageType.CONNACK)).variableHeader().connectReturnCode();
		}

		void publish(String topic, String text, MqttQoS qos) {
			// The fixed messageId 7 is the id the server must echo in its PUBACK.
			channel.writeAndFlush(MqttMessageBuilders.publish().topicName(topic).qos(qos).messageId(7)
					.payload(Unpooled.copiedBuffer(text, StandardCharsets.UTF_8)).build());
		}

		/** 下一个报文须为 type；type 为 null 时须没有报文 */
		MqttMessage take(MqttMessageType type) throws InterruptedException {
			// Waits 300 ms when no message should come and 5000 ms when one must.
			MqttMessage msg = received.poll(type == null ? 300 : 5000, TimeUnit.MILLISECONDS);
			// A missing message compares as type null, so take(null) passes only when nothing
			// arrived, and take(X) fails on a timeout.
			assertEquals(type, msg == null ? null : msg.fixedHeader().messageType());
			return msg;
		}
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 100 polls 50 ms apart, about 5 seconds; the final assert turns a timeout into a
		// failure.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	static Channel serverChannel(String account) {
		// Goes through the object bound to the account, so an unbound account throws
		// NullPointerException here.
		return SessionManager.getInstance().c(account).getChannel();
	}

	static MsgMetrics metrics(String account) {
		// Reads the per-connection MsgMetrics that the server keeps as an attribute on its side of
		// the channel.
		return serverChannel(account).attr(AttributeKey.<MsgMetrics>valueOf("MsgMetrics")).get();
	}

	/** 记下所调方法名的实现，名为 stop[0] 的方法返回 false */
	static <T> T recorder(Class<T> type, List<String> calls, String[] stop) {
		// The lambda returns add's result, which is true for a list, ANDed with the name check, so
		// each call returns true unless its name equals stop[0]. stop is an array so a test can
		// change it after the proxy exists. A void method ignores the value.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> calls.add(method.getName()) && !method.getName().equals(stop[0])));
	}

	@Test
	public void connectIsCheckedByAuthenticator() throws Exception {
		Client.connect("alice");
		assertTrue(SessionManager.getInstance().c("alice").isLocalHost());
		// Saved so that finally can restore it for the other tests.
		IMqttProcesser allowAll = MqttProcesserManager.getProcesser(MqttMessageType.CONNECT);
		// Refuses every client; only the CONNECT processer is replaced, so the rest of the
		// pipeline is unchanged.
		MqttProcesserManager.registerProcesser(MqttMessageType.CONNECT, new ConnectProcesser((ch, id, user, pwd) -> false));
		try {
			Client client = new Client();
			assertEquals(MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD, client.connAck("refused"));
			// The closed future shows that the server ended the connection after sending the
			// CONNACK.
			assertTrue(client.channel.closeFuture().await(5000));
			assertNull(SessionManager.getInstance().c("refused"));
		} finally {
			MqttProcesserManager.registerProcesser(MqttMessageType.CONNECT, allowAll);
		}
	}

	@Test
	public void pingSetsHeartbeatAndSilentClientIsDropped() throws Exception {
		Client client = Client.connect("ping");
		c session = SessionManager.getInstance().c("ping");
		long connected = session.getHeartbeat();
		// A 20 ms gap makes the ping time strictly later than the connect time in
		// currentTimeMillis.
		Thread.sleep(20);
		client.channel.writeAndFlush(MqttMessage.PINGREQ);
		client.take(MqttMessageType.PINGRESP);
		assertTrue(session.getHeartbeat() > connected);
		// Nothing more is sent, so the 2-second read timeout closes the channel within the
		// 5-second wait.
		assertTrue(client.channel.closeFuture().await(5000));
	}

	@Test
	public void publishReachesTopicAccountAsQos0() throws Exception {
		Client bob = Client.connect("bob");
		Client alice = Client.connect("alice");
		// alice should get PUBACK 7, and bob should get the payload at QoS 0 under topic bob.
		alice.publish("bob", "hello", MqttQoS.AT_LEAST_ONCE);
		assertEquals(7, ((MqttPubAckMessage) alice.take(MqttMessageType.PUBACK)).variableHeader().messageId());
		MqttPublishMessage pushed = (MqttPublishMessage) bob.take(MqttMessageType.PUBLISH);
		assertEquals(MqttQoS.AT_MOST_ONCE, pushed.fixedHeader().qosLevel());
		assertEquals("bob", pushed.variableHeader().topicName());
		assertEquals("hello", pushed.payload().toString(StandardCharsets.UTF_8));
		// Counts are per channel, and the newly bound alice channel has seen exactly this one
		// PUBLISH.
		assertEquals(1, metrics("alice").getBizReadCount());
		assertEquals(1, metrics("bob").getBizWriteCount());
	}

	@Test
	public void publishToAbsentAccountOrBeforeConnect() throws Exception {
		Client alice = Client.connect("alice");
		// With nothing bound under nobody, the payload is dropped, but the PUBACK is still sent
		// and the connection stays open.
		alice.publish("nobody", "lost", MqttQoS.AT_LEAST_ONCE);
		alice.take(MqttMessageType.PUBACK);
		assertTrue(alice.channel.isActive());
		// 未 CONNECT：QoS 0 不应答；QoS 1 回 DISCONNECT 并关闭；都不推送
		Client stranger = new Client();
		stranger.publish("alice", "no", MqttQoS.AT_MOST_ONCE);
		stranger.take(null);
		stranger.publish("alice", "no", MqttQoS.AT_LEAST_ONCE);
		stranger.take(MqttMessageType.DISCONNECT);
		assertTrue(stranger.channel.closeFuture().await(5000));
		// Neither stranger publish is forwarded, because the clientId check comes before the
		// lookup.
		alice.take(null);
	}

	/** 关闭 client，等到它那条连接的断开日志数据报 */
	static String disconnectLine(DatagramSocket udp, Client client) throws Exception {
		// The client's local port is the server's remote port, so lines for other connections are
		// skipped.
		String remotePort = "remotePort:" + ((InetSocketAddress) client.channel.localAddress()).getPort() + "##";
		client.channel.close();
		while (true) {
			DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
			// receive throws SocketTimeoutException after the 5 seconds the caller set, which ends
			// the loop with a failure.
			udp.receive(packet);
			String line = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
			if (line.contains(remotePort))
				return line;
		}
	}

	@Test
	public void disconnectReleasesOwnSessionAndLogsOverUdp() throws Exception {
		// The test expects the server to send disconnect lines as datagrams to the address given
		// by udpLogHost and udpLogPort.
		try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			udp.setSoTimeout(5000);
			System.setProperty("udpLogHost", "127.0.0.1");
			System.setProperty("udpLogPort", "" + udp.getLocalPort());
			Client.connect("bob");
			Client old = Client.connect("alice");
			// The second alice connection replaces the first in the binding.
			Client alice = Client.connect("alice");
			Channel aliceOnServer = serverChannel("alice");
			// Closing the older alice channel must produce a log line but must not unbind the
			// newer channel, which assertSame checks.
			String line = disconnectLine(udp, old);
			// Fields are joined with ##: event name, clientId, the server's local host and port,
			// then the time.
			assertTrue(line.startsWith("event:断开连接##clientId:alice##localHost:127.0.0.1##localPort:" + port + "##time:"));
			assertSame(aliceOnServer, serverChannel("alice"));
			disconnectLine(udp, alice);
			// Closing the current alice channel removes its binding, and bob's binding stays.
			assertNull(SessionManager.getInstance().c("alice"));
			assertNotNull(SessionManager.getInstance().c("bob"));
		} finally {
			// Only udpLogHost is cleared; udpLogPort keeps this socket's port.
			System.clearProperty("udpLogHost");
		}
	}

	@Test
	public void metricsCountChannelsReadsAndWrites() throws Exception {
		// Channels from earlier tests may still be closing, so waiting for zero gives the counts
		// below a known base.
		await(() -> MetricsCounters.getActiveChannels() == 0);
		long total = MetricsCounters.getTotalChannels();
		Client client = Client.connect("metrics");
		assertEquals(1, MetricsCounters.getActiveChannels());
		// Earlier tests have already added to the total, so only the increase is checked.
		assertEquals(total + 1, MetricsCounters.getTotalChannels());
		client.channel.writeAndFlush(MqttMessage.PINGREQ);
		client.take(MqttMessageType.PINGRESP);
		// The reads are CONNECT and PINGREQ, and the writes are CONNACK and PINGRESP, so each
		// count is 2.
		assertEquals(2, metrics("metrics").getReadCount());
		assertEquals(2, metrics("metrics").getWriteCount());
		client.channel.close();
		await(() -> MetricsCounters.getActiveChannels() == 0);
	}

	@Test
	public void channelEventListenerSeesEachEvent() throws Exception {
		await(() -> MetricsCounters.getActiveChannels() == 0);
		List<String> events = new CopyOnWriteArrayList<>();
		// new String[1] holds null, so no name matches and every call is recorded.
		EventManager.registerNettyHandlerEvent(recorder(INettyHandlerEvent.class, events, new String[1]));
		try {
			Client.connect("events");
			// The client sends nothing after CONNECT, so the read timeout ends the connection
			// about 2 seconds later.
			await(() -> events.contains("channelInactive"));
			assertEquals("[channelActive, channelRead, write, exceptionCaught, write, channelInactive]", events.toString());
		} finally {
			EventManager.registerNettyHandlerEvent(null);
		}
	}

	@Test
	public void defineProcesserRunsAroundAndCanStopMessage() throws Exception {
		Client bob = Client.connect("bob");
		Client alice = Client.connect("alice");
		List<String> calls = new CopyOnWriteArrayList<>();
		String[] stop = new String[1];
		// Define processers are per message type; only PUBLISH is hooked here.
		MqttProcesserManager.registerDefineProcesser(MqttMessageType.PUBLISH, recorder(IMqttDefineProcesser.class, calls, stop));
		try {
			alice.publish("bob", "1", MqttQoS.AT_LEAST_ONCE);
			alice.take(MqttMessageType.PUBACK);
			bob.take(MqttMessageType.PUBLISH);
			await(() -> calls.size() == 3);
			// With no stop, all three hooks run in order, and both the PUBACK and the relay
			// happen.
			assertEquals("[doStart, doProcesser, doEnd]", calls.toString());
			// If doProcesser returns false, the relay still reaches bob, because it happens inside
			// the processer, but alice's PUBACK is not written.
			stop[0] = "doProcesser";
			alice.publish("bob", "2", MqttQoS.AT_LEAST_ONCE);
			bob.take(MqttMessageType.PUBLISH);
			alice.take(null);
			// If doStart returns false, the processer is skipped, so there is no relay and no
			// PUBACK, and only doStart is recorded.
			stop[0] = "doStart";
			calls.clear();
			alice.publish("bob", "3", MqttQoS.AT_LEAST_ONCE);
			alice.take(null);
			bob.take(null);
			assertEquals("[doStart]", calls.toString());
		} finally {
			// null removes the hook for later tests.
			MqttProcesserManager.registerDefineProcesser(MqttMessageType.PUBLISH, null);
		}
	}
}
