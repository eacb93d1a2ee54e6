package com.ai.ipu.push.server.b;

import java.util.Collection;

/**
 * 会话管理
 */
public interface b {
	/** 把会话绑定到账号，替换该账号原有的会话 */
	void a(String account, c session);

	/** 账号的会话，没有时为 null */
	c c(String account);

	/** 移除账号的会话 */
	void d(String account);

	/**
	 * All bound sessions, at most one per account.
	 */
	Collection<c> getSessions();

	/** 移除账号的会话；该会话仍登记在此账号下时返回 true */
	boolean e(String account);
}
