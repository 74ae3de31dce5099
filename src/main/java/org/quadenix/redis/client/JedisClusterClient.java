/*
 * Implements IMemClient on a Redis Cluster through JedisCluster, which routes each single-key
 * command to the node owning the key's slot and manages its own connections. CAS needs WATCH and
 * the transaction on one plain connection to that owner. So casGet first finds the owning node
 * with getCasJedis and then hands that connection to CasOperation. flushAll visits every node in
 * turn.
 */
package org.quadenix.redis.client;

import java.util.Map;

import org.quadenix.memcached.core.IMemClient;
import org.quadenix.memcached.core.MemData;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisDataException;
import redis.clients.jedis.exceptions.JedisMovedDataException;

public class JedisClusterClient extends CasOperation implements IMemClient {
	private JedisCluster jedisCluster = null;

	public JedisClusterClient(JedisCluster jedisCluster) {
		this.jedisCluster = jedisCluster;
	}

	@Override
	public boolean set(String key, Object value) {
		jedisCluster.set(key.getBytes(), JedisFactory.serializer.serialize(value));
		return true;
	}

	@Override
	public boolean set(String key, Object value, int second) {
		jedisCluster.setex(key.getBytes(), second, JedisFactory.serializer.serialize(value));
		return true;
	}

	@Override
	public boolean delete(String key) {
		jedisCluster.del(key.getBytes());
		return true;
	}

	@Override
	public Object get(String key) {
		byte[] data = jedisCluster.get(key.getBytes());
		return JedisFactory.serializer.deserialize(data);
	}

	@Override
	public boolean cas(String key, Object value, long casUnique) {
		return cas(key, value, -1, casUnique);
	}

	@Override
	public MemData casGet(String key) {
		// Checks for a value first so a missing key returns null without probing nodes.
		Object value = get(key);
		if(value==null){
			return null;
		}
		Jedis casJedis = getCasJedis(key);
		return casGet(casJedis, key);
	}

	/**
	 * Borrows a connection from each node in turn and asks EXISTS. A node not serving the slot
	 * answers MOVED, and one that serves it but lacks the key answers false; either way the
	 * connection is closed and the loop moves on. The first node holding the key keeps its
	 * connection open for CasOperation; if none does, null comes back.
	 */
	private Jedis getCasJedis(String key) {
		Jedis casJedis = null;
		Map<String, JedisPool> mapNodes = jedisCluster.getClusterNodes();
		for (Map.Entry<String, JedisPool> node : mapNodes.entrySet()) {
			JedisPool pool = node.getValue();
			casJedis = pool.getResource();
			try {
				if (casJedis.exists(key.getBytes())) {
					break;
				}
			} catch (JedisMovedDataException e) {
				// MOVED: the key's slot is on another node
			} catch (RuntimeException e) {
				casJedis.close();
				throw e;
			}
			casJedis.close();
			casJedis = null;
		}
		return casJedis;
	}

	@Override
	public long incr(String key, long step) {
		return jedisCluster.incrBy(key, step);
	}

	@Override
	public long decr(String key, long step) {
		return jedisCluster.decrBy(key, step);
	}

	@Override
	public boolean setString(String key, String value) {
		jedisCluster.set(key, value);
		return true;
	}

	@Override
	public boolean setString(String key, String value, int second) {
		jedisCluster.setex(key, second, value);
		return true;
	}

	@Override
	public String getString(String key) {
		return jedisCluster.get(key);
	}

	@Override
	public boolean flushAll() {
		for (JedisPool pool : jedisCluster.getClusterNodes().values()) {
			Jedis jedis = pool.getResource();
			try {
				jedis.flushAll();
			} catch (JedisDataException e) {
				// READONLY: a replica, flushed through its master
			} finally {
				jedis.close();
			}
		}
		return true;
	}

}
