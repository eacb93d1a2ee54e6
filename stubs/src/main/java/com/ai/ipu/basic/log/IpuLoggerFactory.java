package com.ai.ipu.basic.log;

import java.util.logging.Logger;

/**
 * 替身：代替厂商日志库（不公开发布）的 IpuLoggerFactory，交给 java.util.logging 输出；
 * debug 以 INFO 级别输出，使 JVM 默认日志设置下可见
 */
public class IpuLoggerFactory {
	public static ILogger createLogger(String name) {
		return Logger.getLogger(name)::info;
	}
}
