/*
 * Static registry keyed by MQTT message type that holds one processer and at most one define
 * processer per type, shared by all connections. Both EnumMaps are wrapped with
 * Collections.synchronizedMap, so puts from other threads and gets on event loop threads lock the
 * same map.
 */
package com.ai.ipu.push.server.mqtt.processer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import io.netty.handler.codec.mqtt.MqttMessageType;

/**
 * 按报文类型登记处理器与自定义处理
 */
public class MqttProcesserManager {
	private static final Map<MqttMessageType, IMqttProcesser> processers = Collections
			.synchronizedMap(new EnumMap<>(MqttMessageType.class));
	private static final Map<MqttMessageType, IMqttDefineProcesser> defineProcessers = Collections
			.synchronizedMap(new EnumMap<>(MqttMessageType.class));

	public static void registerProcesser(MqttMessageType type, IMqttProcesser processer) {
		processers.put(type, processer);
	}

	public static IMqttProcesser getProcesser(MqttMessageType type) {
		return processers.get(type);
	}

	/** defineProcesser 为 null 时取消 */
	public static void registerDefineProcesser(MqttMessageType type, IMqttDefineProcesser defineProcesser) {
		// A null value is stored as a mapping, and get then returns null, as it does for a type
		// that was never registered.
		defineProcessers.put(type, defineProcesser);
	}

	public static IMqttDefineProcesser getDefineProcesser(MqttMessageType type) {
		return defineProcessers.get(type);
	}
}
