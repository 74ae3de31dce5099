/*
 * Holds the shared key "online" in a static field that is not final, so callers can reassign it.
 */
package org.quadenix.sso.online;

public class OnlineConstant {
	public static String KEY = "online";
}
