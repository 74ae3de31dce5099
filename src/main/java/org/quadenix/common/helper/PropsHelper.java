/*
 * Reads a properties file from the classpath and offers string, boolean, integer and long lookups
 * that fall back to the caller's default when a key is absent or empty.
 */
package org.quadenix.common.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.quadenix.common.utils.IOUtil;

public class PropsHelper {

	/**
	 * 从classpath读取配置文件，文件不存在时返回空的Properties，调用方的默认值生效
	 */
	public static Properties loadProps(String name) {
		Properties props = new Properties();
		// The thread's context loader is tried first, then this class's own loader, so a file can
		// be found in container and plain setups alike.
		InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
		if (in == null) {
			in = PropsHelper.class.getClassLoader().getResourceAsStream(name);
		}
		if (in == null) {
			return props;
		}
		try {
			// Reading through a UTF-8 reader lets values hold characters that
			// Properties.load(InputStream) would read as ISO-8859-1.
			props.load(new InputStreamReader(in, "UTF-8"));
		} catch (IOException e) {
			// On a read error the trace is printed and any entries loaded before the failure are
			// still returned.
			e.printStackTrace();
		} finally {
			IOUtil.closeQuietly(in);
		}
		return props;
	}

	public static String getString(Properties props, String key, String defaultValue) {
		String value = props.getProperty(key);
		// A missing or empty value gives the default; any other value is trimmed, so " 5 " becomes
		// "5".
		return StringHelper.isEmpty(value) ? defaultValue : value.trim();
	}

	public static boolean getBoolean(Properties props, String key, boolean defaultValue) {
		String value = getString(props, key, null);
		// Any text other than "true", in any case, parses as false.
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	public static Integer getInteger(Properties props, String key, Integer defaultValue) {
		String value = getString(props, key, null);
		// Non-numeric text throws NumberFormatException instead of giving the default.
		return value == null ? defaultValue : Integer.valueOf(value);
	}

	public static long getLong(Properties props, String key, long defaultValue) {
		String value = getString(props, key, null);
		return value == null ? defaultValue : Long.parseLong(value);
	}
}
