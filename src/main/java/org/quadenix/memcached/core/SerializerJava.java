/*
 * Converts MemData values to and from bytes. Types that the memcached client's NativeHandler
 * handles use its encoding, and everything else uses Java object streams. The F_SERIALIZED flag
 * records which path was taken, so deserialize can pick the matching decoder.
 */
package org.quadenix.memcached.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quadenix.common.utils.IOUtil;

import com.schooner.MemCached.NativeHandler;

public class SerializerJava implements Serializer {
	private static Log log = LogFactory
			.getLog(SerializerJava.class);
	/**
     * 序列化对象
     *
     * @param memData memData
     * @throws Exception
     */
	@Override
	public void serialize(MemData memData) throws Exception{
		// serialize to byte array
        ByteArrayOutputStream bos = null;
        // A native value gets its marker flag and never F_SERIALIZED. Any other value must be
        // Serializable, or writeObject throws NotSerializableException, which reaches the catch
        // below as an IOException.
        try {
            // check NativeHandler
            if (NativeHandler.isHandled(memData.value)) {
                // Flags are ORed in, so bits already set on memData.flags are kept.
                memData.flags |= NativeHandler.getMarkerFlag(memData.value);
                memData.byteValue = NativeHandler.encode(memData.value);
            } else {
                bos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                oos.writeObject(memData.value);
                memData.byteValue = bos.toByteArray();
                memData.flags |= SlwMemcachedClient.F_SERIALIZED;
            }
        } catch (IOException e) {
        	log.error("failed to serialize obj", e);
        	// The new exception carries only a message; the original cause appears only in the
        	// log.
        	throw new IOException("failed to serialize obj");
        } finally {
			IOUtil.closeQuietly(bos);
		}
	}

	/**
     * 反序列化对象
     *
     * @param memData memData
     * @throws Exception
     */
	@Override
	public void deserialize(MemData memData) throws Exception{
		// deserialize from byte array
        ObjectInputStream ois = null;
        // The decoder is chosen by flags alone: bytes without F_SERIALIZED go to
        // NativeHandler.decode. The flags stored with the item must therefore be the ones
        // serialize set.
        try {
            // check NativeHandler
            if ((memData.flags & SlwMemcachedClient.F_SERIALIZED) != SlwMemcachedClient.F_SERIALIZED) {
                // use NativeHandler
            	memData.value = NativeHandler.decode(memData.byteValue, memData.flags);
            } else {
                ois = new ObjectInputStream(new ByteArrayInputStream(memData.byteValue));
                // readObject can also throw ClassNotFoundException, which this catch does not
                // handle, so it propagates unchanged.
                memData.value = ois.readObject();
            }
        } catch (IOException e) {
        	log.error("failed to deserialize obj", e);
            throw new IOException("failed to deserialize obj");
        } finally {
			IOUtil.closeQuietly(ois);
		}
	}

}
