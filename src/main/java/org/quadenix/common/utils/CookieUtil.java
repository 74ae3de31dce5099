/*
 * Looks up one cookie's value in a servlet request.
 */
package org.quadenix.common.utils;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class CookieUtil {

	/**
	 * Returns the value of the first cookie whose name matches, or null when the request has no
	 * cookies or none match. The name must not be null.
	 */
	public static String GetCookies(String name, HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (name.equals(cookie.getName())) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}
}
