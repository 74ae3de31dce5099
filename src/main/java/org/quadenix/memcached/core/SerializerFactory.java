/*
 * Creates a new Serializer on each call from the class named in MemConfig. A missing class becomes
 * an IllegalStateException.
 */
package org.quadenix.memcached.core;

import org.quadenix.common.utils.BeanUtil;
import org.quadenix.memcached.client.MemConfig;

public class SerializerFactory {
	public static Serializer getSerializer(){
		try {
			String className = MemConfig.getInstance().getSerializer();
			return (Serializer) BeanUtil.newInstance(Class.forName(className));
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("slwmemcached.serializer: no such class", e);
		}
	}
}
