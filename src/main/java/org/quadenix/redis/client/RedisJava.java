/*
 * Java built-in serialization for values: serialize writes an object with ObjectOutputStream into
 * a byte array, and deserialize reads one back.
 */
package org.quadenix.redis.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.quadenix.common.utils.IOUtil;

public class RedisJava {

	private static Logger log = LoggerFactory.getLogger(RedisJava.class);

	public byte[] serialize(Object data) {
		ByteArrayOutputStream bos = null;
		byte[] out = null;
		try {
			bos = new ByteArrayOutputStream();
			new ObjectOutputStream(bos).writeObject(data);
			out = bos.toByteArray();
		} catch (IOException e) {
			log.error("failed to serialize obj", e);
		} finally {
			IOUtil.closeQuietly(bos);
		}
		return out;
	}

	public Object deserialize(byte[] data) {
		// Null bytes, as from a missing key, give null; any read failure is logged and also gives
		// null.
		if (data == null) {
			return null;
		}
		Object obj = null;
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(new ByteArrayInputStream(data));
			obj = ois.readObject();
		} catch (Exception e) {
			log.error("failed to deserialize obj", e);
		} finally {
			IOUtil.closeQuietly(ois);
		}
		return obj;
	}
}
