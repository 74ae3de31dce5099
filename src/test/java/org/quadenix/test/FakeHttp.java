/*
 * Builds servlet request, response and session objects from dynamic proxies, so request helpers
 * can be called without a container. Each proxy answers from a map or list the test supplies.
 */
package org.quadenix.test;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/** Servlet objects for calling the library's request helpers outside a container. */
public final class FakeHttp {

	/** A request answering "name:arg" (getHeader:x, getParameter:x) or "name" (getCookies, getSession) from answers. */
	public static HttpServletRequest request(Map<String, Object> answers) {
		return (HttpServletRequest) Proxy.newProxyInstance(FakeHttp.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					String name = method.getName();
					// A one-argument call is looked up as "name:arg", any other call by name only,
					// and an unknown key gives null. A null answer to a method with a primitive
					// return type makes the proxy throw NullPointerException.
					return args != null && args.length == 1 ? answers.get(name + ":" + args[0]) : answers.get(name);
				});
	}

	public static Cookie[] cookies(String name, String value) {
		return new Cookie[] { new Cookie(name, value) };
	}

	/** A response that keeps the cookies added to it. */
	public static HttpServletResponse response(List<Cookie> added) {
		return (HttpServletResponse) Proxy.newProxyInstance(FakeHttp.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
					if ("addCookie".equals(method.getName())) {
						// Only addCookie is recorded; every call returns null.
						added.add((Cookie) args[0]);
					}
					return null;
				});
	}

	/** A session whose attributes live in attributes. */
	public static HttpSession session(Map<String, Object> attributes) {
		return (HttpSession) Proxy.newProxyInstance(FakeHttp.class.getClassLoader(),
				new Class<?>[] { HttpSession.class }, (proxy, method, args) -> {
					// Attribute calls read and write the given map; any other session method
					// returns null.
					switch (method.getName()) {
					case "getAttribute": return attributes.get(args[0]);
					case "setAttribute": return attributes.put((String) args[0], args[1]);
					case "removeAttribute": return attributes.remove(args[0]);
					default: return null;
					}
				});
	}

	public static Map<String, Object> answers(Object... pairs) {
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			// Arguments alternate key then value: answers("a", 1, "b", 2) gives {a=1, b=2}. An odd
			// count throws ArrayIndexOutOfBoundsException, and a non-String key throws
			// ClassCastException.
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}
}
