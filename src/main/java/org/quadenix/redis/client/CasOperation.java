package org.quadenix.redis.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.quadenix.memcached.core.MemData;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Transaction;

public class CasOperation {
	private Map<String, Jedis> jedisMap = new HashMap<>();
	private Random rand = new Random();

	public MemData casGet(Jedis casJedis, String key) {
		casJedis.watch(key.getBytes());
		byte[] data = casJedis.get(key.getBytes());
		Object value = JedisFactory.serializer.deserialize(data);
		if (value == null) {
			casJedis.unwatch();
			casJedis.close();
			return null;
		}
		MemData item = new MemData(key);
		long casUnique = rand.nextLong();
		item.setCasUnique(casUnique);
		item.setValue(value);
		jedisMap.put(key + casUnique, casJedis);
		return item;
	}

	public boolean cas(String key, Object value, int second, long casUnique) {
		boolean ret = false;
		Jedis casJedis = jedisMap.get(key + casUnique);
		if (casJedis == null) {
			return false;
		}
		try {
			Transaction t = casJedis.multi();
			if (second < 0) {
				t.set(key.getBytes(), JedisFactory.serializer.serialize(value));
			} else {
				t.setex(key.getBytes(), second, JedisFactory.serializer.serialize(value));
			}
			List<Object> exec = t.exec();
			if (exec != null && exec.size() > 0) {
				ret = true;
			}
		} catch (Exception e) {

		} finally {
			casJedis.unwatch();
			casJedis.close();
			jedisMap.remove(key + casUnique);
		}
		return ret;
	}

}
