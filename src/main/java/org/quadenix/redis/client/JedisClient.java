/*
 * Implements IMemClient against one Redis server through a JedisPool. Each method borrows a
 * connection, runs one command and returns the connection with close in a finally block, so it
 * goes back even when the command throws. casGet instead hands its connection to CasOperation,
 * which releases it. Object values pass through the shared JedisFactory.serializer while the
 * string methods store plain text, so values written with set are read with get and strings with
 * getString.
 */
package org.quadenix.redis.client;

import org.quadenix.memcached.core.IMemClient;
import org.quadenix.memcached.core.MemData;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class JedisClient extends CasOperation implements IMemClient {
	private JedisPool pool = null;

	public JedisClient(JedisPool pool) {
		this.pool = pool;
	}

	public Jedis getResource() {
		return pool.getResource();
	}

	@Override
	public boolean set(String key, Object value) {
		Jedis jedis = getResource();
		try {
			jedis.set(key.getBytes(), JedisFactory.serializer.serialize(value));
		} finally {
			jedis.close();
		}
		// True whenever no exception was thrown; the reply is not inspected.
		return true;
	}

	@Override
	public boolean set(String key, Object value, int second) {
		Jedis jedis = getResource();
		try {
			// Redis rejects an expiry of 0 or below, which surfaces as an exception.
			jedis.setex(key.getBytes(), second, JedisFactory.serializer.serialize(value));
		} finally {
			jedis.close();
		}
		return true;
	}

	@Override
	public boolean delete(String key) {
		Jedis jedis = getResource();
		try {
			jedis.del(key.getBytes());
		} finally {
			jedis.close();
		}
		return true;
	}

	@Override
	public Object get(String key) {
		Jedis jedis = getResource();
		byte[] data;
		try {
			data = jedis.get(key.getBytes());
		} finally {
			jedis.close();
		}
		// Decoding happens after the connection is returned; a missing key gives null bytes and so
		// null.
		return JedisFactory.serializer.deserialize(data);
	}

	@Override
	public boolean cas(String key, Object value, long casUnique) {
		// -1 makes CasOperation store without expiry.
		return cas(key, value, -1, casUnique);
	}

	@Override
	public MemData casGet(String key) {
		Jedis casJedis = getResource();
		// casJedis is not closed here; CasOperation closes it on a miss or error, or later in cas.
		return casGet(casJedis, key);
	}

	public JedisPool getPool() {
		return pool;
	}

	@Override
	public long incr(String key, long step) {
		Jedis jedis = getResource();
		Long ret;
		try {
			ret = jedis.incrBy(key, step);
		} finally {
			jedis.close();
		}
		return ret;
	}

	@Override
	public long decr(String key, long step) {
		Jedis jedis = getResource();
		Long ret;
		try {
			ret = jedis.decrBy(key, step);
		} finally {
			jedis.close();
		}
		return ret;
	}

	@Override
	public boolean setString(String key, String value) {
		Jedis jedis = getResource();
		try {
			jedis.set(key, value);
		} finally {
			jedis.close();
		}
		return true;
	}

	@Override
	public boolean setString(String key, String value, int second) {
		Jedis jedis = getResource();
		try {
			jedis.setex(key, second, value);
		} finally {
			jedis.close();
		}
		return true;
	}

	@Override
	public String getString(String key) {
		Jedis jedis = getResource();
		String data;
		try {
			data = jedis.get(key);
		} finally {
			jedis.close();
		}
		return data;
	}

	@Override
	public boolean flushAll() {
		Jedis jedis = getResource();
		try {
			// FLUSHALL empties every database on the server, not only the one in use.
			jedis.flushAll();
		} finally {
			jedis.close();
		}
		return true;
	}
}
