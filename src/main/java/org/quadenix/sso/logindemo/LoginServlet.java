/*
 * Runs after login. It copies the user's name and id from the SsoUser session object into plain
 * session attributes, then redirects to the page stored in the from-cookie. The cookie is expired
 * on the way, so each stored target is used once. The decoded target goes through
 * isSameSiteTarget, and the context root replaces it if rejected. doPost simply delegates to
 * doGet.
 */
package org.quadenix.sso.logindemo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.quadenix.sso.client.BaseUCConstant;
import org.quadenix.sso.user.SsoUser;

public class LoginServlet extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		String toAction = "";
		String loginName = "";
		String loginId = "";
		// getSession() creates a session when none exists, so the attributes below are always set.
		HttpSession session = req.getSession(); 
		Object object = session.getAttribute(BaseUCConstant.BASEUC_SESSION_KEY);
		if( object != null ){
			SsoUser as = (SsoUser)object;
			loginName = as.getUserName();
			loginId = as.getUserId();
			// This overwrites the userName read just above, so loginName ends up holding the login
			// name.
			loginName = as.getLoginName();
		}
		System.out.println(loginName);
		session.setAttribute("loginName", loginName);
		session.setAttribute("loginId", loginId);
		
		Cookie[] cookies = req.getCookies();
		if( cookies!=null ){
			for (Cookie cookie : cookies) {
				if( BaseUCConstant.CONST_BASEUC_FROM.equals(cookie.getName()) ){
					if( cookie.getMaxAge() != 0 ){
						toAction = cookie.getValue();
						// Adding the cookie back with max age 0 tells the browser to delete it.
						cookie.setMaxAge(0);
						resp.addCookie(cookie);
						break;
					}
				}
			}
		}
		try {
			// The stored value is URL-encoded, so "%2Fhome%3Fa%3D1" becomes "/home?a=1" before the
			// check.
			toAction = URLDecoder.decode(toAction, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if( !isSameSiteTarget(toAction, req) ){
			toAction = req.getContextPath() + "/";
		}
		resp.sendRedirect(toAction);
	}

	private boolean isSameSiteTarget(String target, HttpServletRequest req) {
		if( target == null ){
			return false;
		}
		// Protocol-relative "//host" forms and backslashes are refused outright.
		if( target.startsWith("//") || target.indexOf('\\') >= 0 ){
			return false;
		}
		try {
			URI uri = new URI(target);
			// Relative targets such as "/home?a=1" have neither a scheme nor an authority and are
			// accepted.
			if( uri.getScheme() == null && uri.getRawAuthority() == null ){
				return true;
			}
			String scheme = uri.getScheme();
			// An absolute target passes only if it uses http or https and its host matches the
			// request's server name, ignoring case; the port is not compared.
			return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
					&& uri.getHost() != null
					&& uri.getHost().equalsIgnoreCase(req.getServerName());
		} catch (URISyntaxException e) {
			// Unparsable targets, for example one containing a space, fall back to the context
			// root.
			return false;
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}
}
