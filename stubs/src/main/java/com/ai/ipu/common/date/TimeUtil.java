package com.ai.ipu.common.date;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 替身：代替厂商公共库（不公开发布）的 TimeUtil
 */
public class TimeUtil {
	/** 当前系统时间，格式 yyyy-MM-dd HH:mm:ss */
	public static String getSysTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
