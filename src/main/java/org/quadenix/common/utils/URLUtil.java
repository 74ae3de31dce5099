/*
 * Fetches a URL's body as UTF-8 text.
 */
package org.quadenix.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class URLUtil {

	/**
	 * GET请求，返回UTF-8文本，失败时返回null
	 */
	public static String loadUrl(String url) {
		HttpURLConnection connection = null;
		InputStream in = null;
		// Any failure returns null: a bad URL, a connection error, or a status of 400 or more,
		// which makes getInputStream throw.
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			in = connection.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The body is copied in 4096-byte chunks until read returns -1, then decoded once, so
			// no multi-byte character is split across chunks.
			byte[] buf = new byte[4096];
			int count;
			while ((count = in.read(buf)) != -1) {
				bos.write(buf, 0, count);
			}
			return new String(bos.toByteArray(), "UTF-8");
		} catch (Exception e) {
			return null;
		} finally {
			// The stream is closed and the connection dropped on both the success path and the
			// failure path.
			IOUtil.closeQuietly(in);
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
