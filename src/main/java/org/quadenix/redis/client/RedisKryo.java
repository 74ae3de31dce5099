/*
 * Kryo-based serializer for object values; each value is written with its class, so deserialize
 * needs no type argument.
 */
package org.quadenix.redis.client;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.quadenix.common.utils.BytesUtil;
import org.quadenix.common.utils.IOUtil;

public class RedisKryo {

	private Kryo kryo = null;

	public RedisKryo() {
		kryo = new Kryo();
		// References on keep shared and cyclic objects intact; registration off lets any class be
		// written by name.
		kryo.setReferences(true);
		kryo.setRegistrationRequired(false);
		kryo.setAutoReset(true);
	}

	/** Kryo is not thread-safe, and all Redis clients share this one instance. */
	public synchronized byte[] serialize(Object data) {
		ByteArrayOutputStream bos = null;
		byte[] out = null;
		try {
			bos = new ByteArrayOutputStream();
			Output output = new Output(bos);
			kryo.writeClassAndObject(output, data);
			// Output buffers internally and pushes into bos only when its buffer fills, so a large
			// result is split between bos and the buffer; joining the two yields the whole stream.
			out = BytesUtil.byteMerger(bos.toByteArray(), output.toBytes());
			output.flush();
			output.close();
		} catch (Exception e) {
			// Callers get a runtime exception here, not null.
			throw new IllegalArgumentException("failed to serialize obj", e);
		} finally {
			IOUtil.closeQuietly(bos);
		}
		return out;
	}

	public synchronized Object deserialize(byte[] data) {
		if (data == null) {
			return null;
		}
		Object obj = null;
		Input input = null;
		try {
			input = new Input(new ByteArrayInputStream(data));
			// Any read failure is swallowed and null returned, so undecodable data reads like a
			// missing key.
			obj = kryo.readClassAndObject(input);
		} catch (Exception e) {
		} finally {
			IOUtil.closeQuietly(input);
		}
		return obj;
	}

}
