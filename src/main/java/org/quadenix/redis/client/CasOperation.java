/*
 * Emulates memcached check-and-set on Redis with WATCH and MULTI/EXEC. casGet watches and reads
 * the key on a borrowed connection, parks that connection in jedisMap under the key plus a random
 * token, and returns the token as casUnique. cas finds the connection by that token, runs the
 * write in a transaction, then unwatches, closes and forgets it, so each token works for one cas
 * call.
 */
package org.quadenix.redis.client;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.quadenix.memcached.core.MemData;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Transaction;
import redis.clients.jedis.exceptions.JedisDataException;

public class CasOperation {
	private Map<String, Jedis> jedisMap = new ConcurrentHashMap<>();
	private Random rand = new Random();

	public MemData casGet(Jedis casJedis, String key) {
		byte[] data;
		try {
			casJedis.watch(key.getBytes());
			data = casJedis.get(key.getBytes());
		} catch (RuntimeException e) {
			casJedis.close();
			throw e;
		}
		Object value = JedisFactory.serializer.deserialize(data);
		if (value == null) {
			casJedis.unwatch();
			casJedis.close();
			return null;
		}
		MemData item = new MemData(key);
		// The token only names the parked connection; it is not a version of the value.
		long casUnique = rand.nextLong();
		item.setCasUnique(casUnique);
		item.setValue(value);
		jedisMap.put(key + casUnique, casJedis);
		return item;
	}

	public boolean cas(String key, Object value, int second, long casUnique) {
		boolean ret = false;
		Jedis casJedis = jedisMap.get(key + casUnique);
		// An unknown or already used token finds nothing and fails.
		if (casJedis == null) {
			return false;
		}
		try {
			Transaction t = casJedis.multi();
			// A negative second, as the three-argument cas passes, stores without expiry.
			if (second < 0) {
				t.set(key.getBytes(), JedisFactory.serializer.serialize(value));
			} else {
				t.setex(key.getBytes(), second, JedisFactory.serializer.serialize(value));
			}
			List<Object> exec = t.exec();
			// If the watched key changed after casGet, EXEC applies nothing and returns no
			// results, leaving ret false.
			if (exec != null && exec.size() > 0) {
				// a command that Redis refused comes back inside the result, not as a throw
				if (exec.get(0) instanceof JedisDataException) {
					throw (JedisDataException) exec.get(0);
				}
				ret = true;
			}
		} finally {
			casJedis.unwatch();
			casJedis.close();
			jedisMap.remove(key + casUnique);
		}
		return ret;
	}

}
