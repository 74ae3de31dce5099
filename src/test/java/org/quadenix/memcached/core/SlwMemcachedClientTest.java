/*
 * Tests the project's memcached client against a live server: set and get, CAS, counters, delete
 * and flush. It also checks serving despite a host marked down, and both serializers.
 */
package org.quadenix.memcached.core;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.quadenix.memcached.factory.SlwMemFactory;

/** The project's own memcached client against the real server. */
public class SlwMemcachedClientTest {

	@Test
	public void roundTrip() {
		SlwMemcachedClient client = SlwMemFactory.getMemcached("servers.main");
		String key = "slw:" + System.nanoTime();
		ArrayList<String> value = new ArrayList<>(Arrays.asList("a", "b"));
		assertTrue(client.set(key, value));
		assertEquals(value, client.get(key));

		// A 40000-character string checks that large values come back unchanged.
		char[] big = new char[40000];
		Arrays.fill(big, 'z');
		assertTrue(client.set(key + ":big", new String(big)));
		assertEquals(new String(big), client.getString(key + ":big"));

		MemData first = client.casGet(key);
		assertTrue(client.cas(key, "changed", first.getCasUnique()));
		assertFalse("a stale cas is refused", client.cas(key, "again", first.getCasUnique()));
		assertEquals("changed", client.get(key));

		assertTrue(client.setString(key + ":n", "10", 60));
		assertEquals(15, client.incr(key + ":n", 5));
		assertEquals(12, client.decr(key + ":n", 3));
		// incr gives -1 both for a missing key and for a key holding non-numeric text.
		assertEquals(-1, client.incr(key + ":missing", 1));
		assertEquals(-1, client.incr(key, 1));

		assertTrue(client.delete(key));
		assertNull(client.get(key));
		client.set(key, "x");
		assertTrue(client.flushAll());
		assertNull(client.get(key));
	}

	@Test
	public void downHostSkippedForTheNext() {
		SlwMemcachedClient client = SlwMemFactory.getMemcached("servers.failover");
		String key = "failover:0";
		for (int i = 1; Math.abs(key.hashCode() % 2) != 0; i++) {
			key = "failover:" + i;
		}
		assertFalse(SlwMemFactory.getHostsMap().get("127.0.0.1:1").isNormal());
		assertTrue(client.set(key, "served"));
		assertEquals("served", client.get(key));
	}

	@Test
	public void serializers() throws Exception {
		// SerializerJava stores a String as its UTF-8 bytes, so the raw bytes read back as
		// "plain".
		MemData text = new MemData("k", "plain");
		new SerializerJava().serialize(text);
		assertEquals("plain", new String(text.byteValue, "UTF-8"));
		new SerializerJava().deserialize(text);
		assertEquals("plain", text.value);

		// The value is nulled before deserializing, so the list can only come back from the bytes.
		for (Serializer serializer : Arrays.asList(new SerializerJava(), new SerializerKryo())) {
			MemData object = new MemData("k", new ArrayList<>(Arrays.asList(1, 2)));
			serializer.serialize(object);
			object.value = null;
			serializer.deserialize(object);
			assertEquals(Arrays.asList(1, 2), object.value);
		}
	}
}
