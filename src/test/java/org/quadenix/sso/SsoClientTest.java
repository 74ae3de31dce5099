/*
 * Tests SsoClient over the shared cache and over the REST endpoints of the server on 8090.
 * Requests and responses come from FakeHttp. Cookies that responses add are collected in a list,
 * and the online sorted set in Redis is read directly to check session expiry times.
 */
package org.quadenix.sso;

import static org.junit.Assert.*;
import static org.quadenix.test.FakeHttp.*;

import java.net.CookieManager;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;
import org.quadenix.redis.client.JedisClient;
import org.quadenix.sso.client.SsoClient;
import org.quadenix.sso.client.SsoClientHttp;
import org.quadenix.sso.client.SsoClientMem;
import org.quadenix.sso.online.OnlineConstant;
import org.quadenix.sso.user.SsoUser;
import org.quadenix.test.WebApp;

import api.Mem;
import redis.clients.jedis.Jedis;

/** SsoClient over the shared cache and over the stand-in's REST endpoints. */
public class SsoClientTest {

	/**
	 * Reads the session's score in the OnlineConstant.KEY sorted set. Try-with-resources returns
	 * the Jedis connection to its pool.
	 */
	static double onlineScore(String sessionId) {
		try (Jedis jedis = ((JedisClient) Mem.MAIN_REDIS.getMc()).getResource()) {
			return jedis.zscore(OnlineConstant.KEY, sessionId);
		}
	}

	static HttpServletRequest withSession(String sessionId) {
		// A request carrying only the SSO session cookie and an empty web session.
		return request(answers("getCookies", cookies(SsoClient.SSO_SESSION_ID, sessionId), "getSession", session(new HashMap<>())));
	}

	static String ticketAtStandIn(String loginName) throws Exception {
		WebApp.startStandIn();
		String back = WebApp.signIn(WebApp.browser(new CookieManager()), loginName, "http://127.0.0.1/");
		// The ticket is whatever follows "cssSsoTicket=" in the redirect, so
		// ".../?cssSsoTicket=abc" yields "abc".
		return back.substring(back.indexOf("cssSsoTicket=") + "cssSsoTicket=".length());
	}

	@Test
	public void overSharedCache() {
		String sessionId = "session-" + System.nanoTime();
		SsoUser user = new SsoUser();
		user.setUserId("u1");
		user.setLoginName("dave");
		// The user is stored under the session id, and the ticket key maps to that session id,
		// both for 60 seconds.
		Mem.SSO.set(sessionId, user, 60);
		Mem.SSO.set("ticket-" + sessionId, sessionId, 60);

		List<Cookie> added = new ArrayList<>();
		HttpServletRequest byTicket = request(answers("getParameter:cssSsoTicket", "ticket-" + sessionId));
		assertEquals("dave", SsoClientMem.getSsoUser(byTicket, response(added)).getLoginName());
		// A ticket lookup sets the session cookie to the session id, and a second lookup finds the
		// ticket consumed.
		assertEquals(sessionId, added.get(0).getValue());
		assertNull("a ticket is used once", SsoClientMem.getSsoUser(byTicket, response(added)));

		long now = System.currentTimeMillis();
		assertEquals("u1", SsoClient.getSsoUser(withSession(sessionId), response(added)).getUserId());
		// By default the score is now plus 3600000 ms, allowing 5 s of skew.
		assertEquals(now + 3600_000, onlineScore(sessionId), 5000);
		// A timeout of 60 stored in the cache gives now plus 60000 ms, so the value is in seconds.
		// The finally block removes it so the default returns.
		Mem.SSO.set(SsoClient.SSO_SESSION_TIMEOUT, 60);
		try {
			SsoClient.getSsoUser(withSession(sessionId), response(added));
			assertEquals(now + 60_000, onlineScore(sessionId), 5000);
		} finally {
			Mem.SSO.delete(SsoClient.SSO_SESSION_TIMEOUT);
		}

		SsoClient.quitSso(withSession(sessionId));
		assertNull(Mem.SSO.get(sessionId));
		// Quitting removes the cached user and sets the score to the current time.
		assertEquals(System.currentTimeMillis(), onlineScore(sessionId), 5000);
	}

	@Test
	public void overRest() throws Exception {
		List<Cookie> added = new ArrayList<>();
		HttpServletRequest byTicket = request(answers("getParameter:cssSsoTicket", ticketAtStandIn("erin")));
		SsoUser user = SsoClientHttp.getSsoUser(byTicket, response(added));
		assertEquals("erin", user.getLoginName());
		assertEquals(user.getSessionId(), added.get(0).getValue());
		assertNull("a ticket is used once", SsoClientHttp.getSsoUser(byTicket, response(added)));

		assertEquals("erin", SsoClientHttp.getSsoUser(withSession(user.getSessionId()), response(added)).getLoginName());
		SsoClientHttp.quitSso(withSession(user.getSessionId()));
		assertNull(SsoClientHttp.getSsoUser(withSession(user.getSessionId()), response(added)));

		// The JWT's second part is its payload, decoded as base64url and checked for the login
		// name.
		String[] jwt = SsoClientHttp.getSsoUserJwtByTicket(ticketAtStandIn("frank")).split("\\.");
		assertTrue(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8).contains("\"loginName\":\"frank\""));
	}
}
