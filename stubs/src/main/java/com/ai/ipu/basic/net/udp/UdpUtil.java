package com.ai.ipu.basic.net.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * 替身：代替厂商网络库（不公开发布）的 UdpUtil
 */
public class UdpUtil {
	/** 把文本作为一个 UDP 数据报发往 host:port */
	public static void send(String host, int port, String text) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
		}
	}
}
