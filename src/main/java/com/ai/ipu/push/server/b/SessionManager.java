/*
 * Keeps two static concurrent maps, one from account to session and one from session id back to
 * account, plus a count of registrations. Registering replaces any session the account already
 * holds, and removal clears both maps, so the writing methods are synchronized to keep the pair in
 * step.
 */
package com.ai.ipu.push.server.b;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SessionManager implements b {
	private static Map<String, c> sessionsByAccount = new ConcurrentHashMap<>();
	private static Map<String, String> accountBySessionId = new ConcurrentHashMap<>();
	private static final AtomicInteger count = new AtomicInteger(0);
	private static b instance;

	private SessionManager() {
	}

	public static synchronized b getInstance() {
		if (instance == null) {
			instance = new SessionManager();
		}
		return instance;
	}

	@Override
	public synchronized void a(String account, c session) {
		// Any existing session is removed first, so its id leaves the reverse map and the count is
		// not raised twice for one account.
		if (c(account) != null)
			d(account);
		if (session != null) {
			session.setAccount(account);
			sessionsByAccount.put(account, session);
			accountBySessionId.put(session.getSessionId(), account);
			count.incrementAndGet();
		}
	}

	@Override
	public c c(String account) {
		return account == null ? null : sessionsByAccount.get(account);
	}

	@Override
	public synchronized void d(String account) {
		c session = sessionsByAccount.remove(account);
		if (session != null) {
			accountBySessionId.remove(session.getSessionId());
			count.decrementAndGet();
		}
	}

	@Override
	public Collection<c> getSessions() {
		return sessionsByAccount.values();
	}

	@Override
	public synchronized boolean e(String account) {
		c session = sessionsByAccount.get(account);
		// True only if the reverse map still points this session id at this account; the account
		// is removed either way.
		boolean registered = session != null && account.equals(accountBySessionId.get(session.getSessionId()));
		d(account);
		return registered;
	}
}
