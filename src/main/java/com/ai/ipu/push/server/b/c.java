/*
 * Wraps one Netty channel as a session whose id is the channel's long text id. Account and
 * heartbeat are kept in fields and also copied onto the channel as attributes. The string-keyed
 * attribute methods use only the channel, and with a null channel they return null or false and
 * store nothing. Host, bind time and device details are plain fields.
 */
package com.ai.ipu.push.server.b;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 长连接会话
 */
public class c {
	/**
	 * setAccount and setHeartbeat copy their values onto the channel under these keys, so code
	 * that holds only the channel can read them.
	 */
	public static final AttributeKey<String> ACCOUNT_KEY = AttributeKey.valueOf("account");
	public static final AttributeKey<Long> HEARTBEAT_KEY = AttributeKey.valueOf("heartbeat");
	public static final AttributeKey<Long> BIND_TIME_KEY = AttributeKey.valueOf("bindtime");
	private Channel channel;
	private String sessionId;
	private Long heartbeat;
	private String host;
	private String account;
	private Long bindTime;
	private String deviceId;
	private String deviceType;
	private String deviceModel;

	public c(ChannelHandlerContext context) {
		this.channel = context.channel();
		// asLongText is unique across channels, which lets SessionManager use it as the key of its
		// reverse map.
		this.sessionId = this.channel.id().asLongText();
	}

	public Channel getChannel() {
		return this.channel;
	}

	public String getSessionId() {
		return this.sessionId;
	}

	public Long getHeartbeat() {
		return this.heartbeat;
	}

	public void setHeartbeat(Long heartbeat) {
		if (this.channel != null) {
			Attribute<Long> attribute = this.channel.attr(HEARTBEAT_KEY);
			attribute.set(heartbeat);
		}
		this.heartbeat = heartbeat;
	}

	public Object getAttribute(String key) {
		if (this.channel != null) {
			// AttributeKey.valueOf returns the same key for the same name, so every call with a
			// given string reaches one shared slot on the channel.
			AttributeKey<Object> attrKey = AttributeKey.valueOf(key);
			Attribute<Object> attribute = this.channel.attr(attrKey);
			return attribute.get();
		}
		return null;
	}

	public void setAttribute(String key, Object value) {
		if (this.channel != null) {
			AttributeKey<Object> attrKey = AttributeKey.valueOf(key);
			Attribute<Object> attribute = this.channel.attr(attrKey);
			attribute.set(value);
		}
	}

	public void removeAttribute(String key) {
		if (this.channel != null) {
			AttributeKey<Object> attrKey = AttributeKey.valueOf(key);
			Attribute<Object> attribute = this.channel.attr(attrKey);
			// Clearing the slot to null is enough for contains, which treats a null value as
			// absent.
			attribute.set(null);
		}
	}

	public boolean contains(String key) {
		if (this.channel != null) {
			AttributeKey<Object> attrKey = AttributeKey.valueOf(key);
			Attribute<Object> attribute = this.channel.attr(attrKey);
			return attribute.get() != null;
		}
		return false;
	}

	public boolean isLocalHost() {
		try {
			// Compares the local machine's address with the stored host; an unset host or a failed
			// lookup gives false.
			String ip = InetAddress.getLocalHost().getHostAddress();
			return ip.equals(this.host);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Equal only when the other session's host is this machine's address and both its session id
	 * and its host match this one.
	 */
	public boolean equals(Object o) {
		if (o instanceof c) {
			c other = (c) o;
			if (!other.isLocalHost())
				return false;
			if (other.getSessionId().equals(this.sessionId) && other.getHost().equals(this.host))
				return true;
			return false;
		}
		return false;
	}

	public String getHost() {
		return this.host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getAccount() {
		return this.account;
	}

	public void setAccount(String account) {
		if (this.channel != null) {
			Attribute<String> attribute = this.channel.attr(ACCOUNT_KEY);
			attribute.set(account);
		}
		this.account = account;
	}

	public Long getBindTime() {
		return this.bindTime;
	}

	public void setBindTime(Long bindTime) {
		this.bindTime = bindTime;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceId() {
		return this.deviceId;
	}

	public String getDeviceType() {
		return this.deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getDeviceModel() {
		return this.deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}
}
