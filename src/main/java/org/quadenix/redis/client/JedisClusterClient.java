package org.quadenix.redis.client;

import java.util.Map;

import org.quadenix.memcached.core.IMemClient;
import org.quadenix.memcached.core.MemData;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;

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
		return false;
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
		Object value = get(key);
		if(value==null){
			return null;
		}
		Jedis casJedis = getCasJedis(key);
		return casGet(casJedis, key);
	}

	private Jedis getCasJedis(String key) {
		Jedis casJedis = null;
		Map<String, JedisPool> mapNodes = jedisCluster.getClusterNodes();
		for (Map.Entry<String, JedisPool> node : mapNodes.entrySet()) {
			JedisPool pool = node.getValue();
			casJedis = pool.getResource();
			if (casJedis.exists(key.getBytes())) {
				break;
			}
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
		return false;
	}

	@Override
	public String getString(String key) {
		return jedisCluster.get(key);
	}

	@Override
	public boolean flushAll() {
		// 集群版本，不能实现
		return true;
	}

}
