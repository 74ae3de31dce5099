/*
 * Runs the web app in Jetty and checks the sign-in flow with a cookie-keeping client that never
 * follows redirects. Each login goes through several steps: the filter redirects and saves the
 * return path, the sign-in server issues a ticket, LoginServlet redeems it and sets the session
 * cookie, and /login sends the browser back. Later checks cover ticket replay, switching users,
 * SSO logout, and return paths that would leave the site.
 */
package org.quadenix.sso;

import static org.junit.Assert.*;
import static org.quadenix.test.WebApp.*;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.BeforeClass;
import org.junit.Test;
import org.quadenix.sso.client.BaseUCConstant;
import org.quadenix.sso.client.SsoClient;
import org.quadenix.test.WebApp;

import api.Mem;

/** AuthenticationFilter and LoginServlet from web.xml, in memcached mode. */
public class SsoWebTest {

	@BeforeClass
	public static void startWebApp() throws Exception {
		WebApp.start();
	}

	/**
	 * Returns the first stored cookie with that name, or null.
	 */
	static HttpCookie cookie(CookieManager cookies, String name) {
		return cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals(name)).findFirst().orElse(null);
	}

	/** Signs in through the filter, the stand-in and LoginServlet; returns the used ticket's URL. */
	static String login(HttpClient client, CookieManager cookies, String name) throws Exception {
		// The redirect's service is the page without its query. The full path and query are saved
		// URL-encoded, so "who?x=1" becomes "who%3Fx%3D1".
		HttpResponse<String> first = get(client, base + "/who?x=1");
		assertEquals(302, first.statusCode());
		assertEquals(SIGN_IN + "?service=" + base + "/who", location(first));
		assertEquals("who%3Fx%3D1", cookie(cookies, BaseUCConstant.CONST_BASEUC_FROM).getValue());

		String back = signIn(client, name, base + "/who");
		// Redeeming the ticket sets the SSO session cookie and redirects to /login.
		HttpResponse<String> ticket = get(client, back);
		assertEquals(base + "/login", location(ticket));
		assertNotNull(cookie(cookies, SsoClient.SSO_SESSION_ID));

		// /login returns to the saved path with its query and deletes the saved cookie.
		assertEquals(base + "/who?x=1", location(get(client, base + "/login")));
		assertNull("the return path is followed once", cookie(cookies, BaseUCConstant.CONST_BASEUC_FROM));
		assertEquals(name, get(client, base + "/who").body());
		return back;
	}

	@Test
	public void signInFlow() throws Exception {
		CookieManager cookies = new CookieManager();
		HttpClient client = browser(cookies);
		String usedTicket = login(client, cookies, "alice");

		CookieManager otherCookies = new CookieManager();
		// A second browser replaying the used ticket is sent to error.html, which is served
		// without signing in.
		HttpResponse<String> used = get(browser(otherCookies), usedTicket);
		assertEquals(base + "/error.html", location(used));
		assertEquals(200, get(browser(otherCookies), base + "/error.html").statusCode());
		// "/error.html" in a query does not exempt the path, so it still redirects.
		assertEquals("a query takes no part in the ignore pattern", 302,
				get(browser(otherCookies), base + "/who?x=/error.html").statusCode());

		// another user's ticket on the same web session
		cookies.getCookieStore().remove(null, cookie(cookies, SsoClient.SSO_SESSION_ID));
		// With the SSO cookie gone, bob's ticket on the same web session replaces alice as the
		// local user.
		assertEquals(base + "/login", location(get(client, signIn(client, "bob", base + "/who"))));
		assertEquals("bob", get(client, base + "/who").body());

		// the SSO session ends: the local user goes with it
		Mem.SSO.delete(cookie(cookies, SsoClient.SSO_SESSION_ID).getValue());
		// Deleting the SSO session from the cache makes the next request redirect to sign-in.
		assertEquals(SIGN_IN + "?service=" + base + "/who", location(get(client, base + "/who")));
	}

	@Test
	public void returnPathStaysOnSite() throws Exception {
		CookieManager cookies = new CookieManager();
		HttpClient client = browser(cookies);
		login(client, cookies, "carol");
		String[][] cases = { { "//evil.example/x", base + "/" }, { "http://evil.example/x", base + "/" },
				{ "\\\\evil.example", base + "/" }, { "http://127.0.0.1/page", "http://127.0.0.1/page" } };
		for (String[] c : cases) {
			// The value is URL-encoded and given path "/", so it is sent to /login.
			HttpCookie from = new HttpCookie(BaseUCConstant.CONST_BASEUC_FROM, URLEncoder.encode(c[0], "utf-8"));
			from.setPath("/");
			cookies.getCookieStore().add(URI.create(base), from);
			assertEquals(c[0], c[1], location(get(client, base + "/login")));
		}
	}
}
