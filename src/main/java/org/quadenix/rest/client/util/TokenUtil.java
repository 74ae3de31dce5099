/*
 * Reads the slw.jwt.token property from slw-config.properties once, when the class loads.
 */
package org.quadenix.rest.client.util;

import org.quadenix.common.helper.PropsHelper;

public class TokenUtil {
	public static final String TOKEN_KEY = "slw.jwt.token";
	/**
	 * Null when the file or the key is absent, because getProperty is used with no default.
	 */
	private static final String TOKEN = PropsHelper.loadProps("slw-config.properties").getProperty(TOKEN_KEY);

	public static String getToken() {
		return TOKEN;
	}
}
