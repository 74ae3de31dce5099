/*
 * Creates an instance through the class's no-argument constructor and turns reflection failures
 * into IllegalStateException.
 */
package org.quadenix.common.utils;

public class BeanUtil {

	public static <T> T newInstance(Class<T> clazz) {
		try {
			return clazz.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			throw new IllegalStateException("can not instantiate " + clazz.getName(), e);
		}
	}
}
