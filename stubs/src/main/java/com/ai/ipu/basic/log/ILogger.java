package com.ai.ipu.basic.log;

/**
 * 替身：代替厂商日志库（不公开发布）的 ILogger，只有本项目调用的成员
 */
public interface ILogger {
	void debug(String message);
}
