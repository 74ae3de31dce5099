/*
 * Integration tests that run against live memcached and Redis servers. roundTrip is the contract
 * shared by every MemAgent, and the Redis tests add flushing, refused commands, a cluster, and the
 * shared serializer. Each key gets a System.nanoTime suffix, so runs and tests do not read each
 * other's data.
 */
package api;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.quadenix.memcached.client.MemAgent;
import org.quadenix.memcached.client.MemConfig;
import org.quadenix.memcached.core.MemData;
import org.quadenix.redis.client.JedisFactory;

import redis.clients.jedis.exceptions.JedisDataException;

/** The cache layer against the real memcached and Redis servers. */
public class MemTest {

	/** What every cache behind MemAgent must do, whatever the server. */
	public static void roundTrip(MemAgent mem, String key) throws InterruptedException {
		// A HashMap checks that whole objects survive serialization, compared with equals.
		HashMap<String, Integer> value = new HashMap<>();
		value.put("one", 1);
		assertTrue(mem.set(key, value));
		assertEquals(value, mem.get(key));

		assertTrue(mem.setString(key + ":s", "text", 60));
		assertEquals("text", mem.getString(key + ":s"));

		assertTrue(mem.set(key + ":ttl", "short", 1));
		assertEquals("short", mem.get(key + ":ttl"));
		// The entry expires after 1 second, and waiting 2100 ms gives the server margin before
		// null is expected.
		Thread.sleep(2100);
		assertNull(mem.get(key + ":ttl"));

		// Stored as plain text so the server's counter commands apply: 10 + 5 = 15, then 15 - 3 =
		// 12.
		mem.setString(key + ":n", "10");
		assertEquals(15, mem.incr(key + ":n", 5));
		assertEquals(12, mem.decr(key + ":n", 3));

		// Both reads come before any write, so both tokens are current. The cas with second's
		// token changes the entry's version, which makes first's token stale.
		MemData first = mem.gets(key);
		MemData second = mem.gets(key);
		assertEquals(value, first.getValue());
		assertTrue(mem.cas(key, "changed", second.getCasUnique()));
		assertFalse("a stale cas is refused", mem.cas(key, "again", first.getCasUnique()));
		assertEquals("changed", mem.get(key));

		mem.delete(key);
		assertNull(mem.get(key));
	}

	@Test
	public void memcached() throws Exception {
		roundTrip(Mem.MAIN, "memtest:" + System.nanoTime());
	}

	@Test
	public void redis() throws Exception {
		String key = "memtest:" + System.nanoTime();
		roundTrip(Mem.MAIN_REDIS, key);
		Mem.MAIN_REDIS.set(key, "x");
		// The key written just before shows that flushAll really emptied the server.
		assertTrue(Mem.MAIN_REDIS.getMc().flushAll());
		assertNull(Mem.MAIN_REDIS.get(key));
	}

	/** A command that Redis refuses is the caller's error, and its connection goes back to the pool. */
	@Test
	public void redisRefusedCommands() {
		String key = "memtest:" + System.nanoTime();
		Mem.MAIN_REDIS.setString(key, "text");
		// This runs maxConn + 1 times. If each refused incr kept its pooled connection, the pool
		// would run out before the loop ends.
		for (int i = 0; i <= MemConfig.getInstance().getMaxConn(); i++) {
			try {
				Mem.MAIN_REDIS.incr(key, 1);
				fail("incr of text");
			} catch (JedisDataException expected) {
			}
		}
		Mem.MAIN_REDIS.set(key, "value");
		MemData data = Mem.MAIN_REDIS.gets(key);
		try {
			// Redis refuses an expiry of 0, which must surface as JedisDataException instead of a
			// false cas result, and must leave the value untouched.
			Mem.MAIN_REDIS.cas(key, "other", 0, data.getCasUnique());
			fail("an expiry that Redis refuses is no cas conflict");
		} catch (JedisDataException expected) {
		}
		assertEquals("value", Mem.MAIN_REDIS.get(key));
	}

	/** These keys land on all three nodes of the cluster. */
	@Test
	public void redisCluster() throws Exception {
		MemAgent cluster = new MemAgent("redis.cluster");
		roundTrip(cluster, "memtest:" + System.nanoTime());
		// Twelve keys, each set to i and then moved to i + 1 with its own CAS token. After
		// flushAll every one of them must be gone.
		for (int i = 0; i < 12; i++) {
			String key = "cluster:" + i;
			cluster.set(key, i);
			MemData data = cluster.gets(key);
			assertTrue(key, cluster.cas(key, i + 1, data.getCasUnique()));
			assertEquals(i + 1, cluster.get(key));
		}
		assertTrue(cluster.getMc().flushAll());
		for (int i = 0; i < 12; i++) {
			assertNull(cluster.get("cluster:" + i));
		}
	}

	/** Request threads share the one serializer of the Redis clients. */
	@Test
	public void redisSerializerAcrossThreads() throws Exception {
		// Eight threads each make 2000 round trips of a map unique to their thread through the
		// shared serializer. Any mismatch makes that thread return false.
		ExecutorService threads = Executors.newFixedThreadPool(8);
		List<Future<Boolean>> results = new ArrayList<>();
		for (int t = 0; t < 8; t++) {
			String name = "thread" + t;
			results.add(threads.submit(() -> {
				for (int i = 0; i < 2000; i++) {
					HashMap<String, Integer> value = new HashMap<>();
					value.put(name, i);
					if (!value.equals(JedisFactory.serializer.deserialize(JedisFactory.serializer.serialize(value)))) {
						return false;
					}
				}
				return true;
			}));
		}
		for (Future<Boolean> result : results) {
			assertTrue(result.get());
		}
		threads.shutdown();
	}

	/** A value that Kryo cannot write is an error, not a null that is stored. */
	@Test(expected = RuntimeException.class)
	public void redisSerializerFailure() {
		// A ByteArrayInputStream is a value Kryo cannot write, so serialize must throw.
		JedisFactory.serializer.serialize(new ByteArrayInputStream(new byte[1]));
	}
}
