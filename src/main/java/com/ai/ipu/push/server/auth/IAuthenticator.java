/*
 * Declares the credential check a connection must pass, returning true to accept it.
 */
package com.ai.ipu.push.server.auth;

import io.netty.channel.Channel;

public interface IAuthenticator {
	/**
	 * 鉴权
	 */
    boolean checkValid(Channel channel,String clientId,String userName, String password);
}
