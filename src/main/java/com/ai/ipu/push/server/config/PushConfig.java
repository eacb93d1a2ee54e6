/*
 * Loads push.properties from the classpath root once, when the class initialises; a JVM system
 * property with the same key overrides the file value on every lookup.
 */
package com.ai.ipu.push.server.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 推送服务配置：push.properties，同名 JVM 系统属性优先
 */
public class PushConfig {
	private static final Properties properties = new Properties();

	static {
		try (InputStream in = PushConfig.class.getResourceAsStream("/push.properties")) {
			properties.load(in);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** 配置值，没有时为 null */
	public static String getValue(String key) {
		return System.getProperty(key, properties.getProperty(key));
	}
}
