/*
 * Accepts every connection: checkValid ignores the channel, client id and credentials and always
 * returns true.
 */
package com.ai.ipu.push.server.auth.a;

import com.ai.ipu.push.server.auth.IAuthenticator;

import io.netty.channel.Channel;

public class AllowAllAuthenticator implements IAuthenticator {
	
	/**
	 * 不验证认证
	 */
	@Override
	public boolean checkValid(Channel channel,String clientId,String username, String password) {
		return true;
	}

}
