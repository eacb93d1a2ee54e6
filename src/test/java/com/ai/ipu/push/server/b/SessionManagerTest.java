/*
 * Checks binding, replacement and removal in the SessionManager singleton through the b interface.
 * It uses c objects built on EmbeddedChannel contexts, so no network is needed. Account names
 * carry an sm- prefix because the singleton is shared with other tests in the same JVM.
 */
package com.ai.ipu.push.server.b;

import static org.junit.Assert.*;

import java.net.InetAddress;

import org.junit.Test;

import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

public class SessionManagerTest {
	static c session() throws Exception {
		// firstContext supplies a real ChannelHandlerContext without a socket for the c
		// constructor.
		c session = new c(new EmbeddedChannel(new ChannelInboundHandlerAdapter()).pipeline().firstContext());
		session.setHost(InetAddress.getLocalHost().getHostAddress());
		return session;
	}

	@Test
	public void secondBindReplacesFirstAndRemoveForgets() throws Exception {
		b sessions = SessionManager.getInstance();
		c first = session(), second = session();
		sessions.a("sm-a", first);
		// Binding a second c to the same account must replace the first.
		sessions.a("sm-a", second);
		assertSame(second, sessions.c("sm-a"));
		assertTrue(sessions.getSessions().contains(second));
		// 遍历会话时另一连接解绑，不应抛 ConcurrentModificationException
		sessions.a("sm-b", session());
		for (c each : sessions.getSessions())
			sessions.d("sm-b");
		sessions.d("sm-a");
		assertNull(sessions.c("sm-a"));
		assertFalse(sessions.getSessions().contains(second));
	}

	@Test
	public void eRemovesAndTellsWhetherTheAccountWasBound() throws Exception {
		b sessions = SessionManager.getInstance();
		sessions.a("sm-e", session());
		// e gives true once for a bound account, then false after the binding is gone.
		assertTrue(sessions.e("sm-e"));
		assertNull(sessions.c("sm-e"));
		assertFalse(sessions.e("sm-e"));
	}
}
