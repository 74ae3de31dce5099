/*
 * Serializes MemData values with one Kryo instance per serializer object. Class information is
 * written with each value, so deserialize can rebuild it without being told the type. Reference
 * tracking is on, so shared or cyclic object graphs keep their structure.
 */
package org.quadenix.memcached.core;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quadenix.common.utils.BytesUtil;
import org.quadenix.common.utils.IOUtil;

public class SerializerKryo implements Serializer {
	private static Log log = LogFactory
			.getLog(SerializerKryo.class);
	private Kryo kryo=null;
	public SerializerKryo(){
		kryo = new Kryo(); 
		kryo.setReferences(true);
	}

	@Override
	public void serialize(MemData memData) throws IOException {
		ByteArrayOutputStream bos = null;
			try {
				bos = new ByteArrayOutputStream();  
				Output output = new Output(bos);  
				kryo.writeClassAndObject(output, memData.value);  
				// bytes already flushed to the stream plus those still buffered
				memData.byteValue = BytesUtil.byteMerger(bos.toByteArray(), output.toBytes());
				output.flush();
				output.close();
			}catch (Exception e) {
				log.error("failed to serialize obj", e);
				throw new IOException("failed to serialize obj");
			} finally {
				IOUtil.closeQuietly(bos);
			}
	}

	@Override
	public void deserialize(MemData memData) throws IOException {
		Input input = null;
		try {
			input = new Input(new ByteArrayInputStream(memData.byteValue));
			// Reads one object together with its recorded class, so the caller gets back the type
			// that was written.
			memData.value = kryo.readClassAndObject(input);
		} catch (Exception e) {
			log.error("failed to deserialize obj", e);
			throw new IOException("failed to deserialize obj");
		} finally {
			IOUtil.closeQuietly(input);
		}
	}

}
