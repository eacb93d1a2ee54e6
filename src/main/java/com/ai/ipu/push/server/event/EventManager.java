/*
 * Holds at most one connection event listener; registering again replaces it, and registering null
 * removes it.
 */
package com.ai.ipu.push.server.event;

public class EventManager {
	private static volatile INettyHandlerEvent nettyHandlerEvent;

	public static void registerNettyHandlerEvent(INettyHandlerEvent event) {
		nettyHandlerEvent = event;
	}

	/** 已注册的连接事件监听，没有时为 null */
	public static INettyHandlerEvent takeNettyHandlerEvent() {
		return nettyHandlerEvent;
	}
}
