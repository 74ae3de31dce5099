/*
 * Closes a resource, skipping null and ignoring any exception that close throws.
 */
package org.quadenix.common.utils;

import java.io.Closeable;

public class IOUtil {

	public static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (Exception e) {
		}
	}
}
