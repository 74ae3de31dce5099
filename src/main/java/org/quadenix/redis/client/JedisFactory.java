/*
 * At class load, builds one IMemClient per configured group whose name contains "redis.", all
 * sharing one pool configuration. getJedisClient looks them up by that name, giving null for
 * unknown or memcached groups. serializer is the single RedisKryo that every Redis client uses for
 * object values.
 */
package org.quadenix.redis.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.quadenix.memcached.client.MemConfig;
import org.quadenix.memcached.core.IMemClient;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class JedisFactory {
	public static RedisKryo serializer = new RedisKryo();
	private final static Map<String, IMemClient> clientMap = new HashMap<>();

	static {
		System.out.println("JedisFactory static程序执行");

		MemConfig mc = MemConfig.getInstance();
		JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
		// Pool sizes reuse memcached settings: initConn sets max idle, maxConn the total, minConn
		// the minimum idle, and the socket timeout is used as the borrow wait in milliseconds;
		// testOnBorrow checks each connection before it is lent.
		jedisPoolConfig.setMaxIdle(mc.getInitConn());
		jedisPoolConfig.setMaxTotal(mc.getMaxConn());
		jedisPoolConfig.setMinIdle(mc.getMinConn());
		jedisPoolConfig.setMaxWaitMillis(mc.getSocketTO());
		jedisPoolConfig.setTestOnBorrow(true);

		for (String key : mc.getServers()) {
			key = key.trim();
			if (key.indexOf("redis.") < 0) {
				continue;
			}
			String[] redisServers = mc.getMemServers(key);
			// Exactly one address makes a single-node client; any other count, an empty list
			// included, is treated as a cluster.
			if (redisServers.length != 1) {
				/*---cluster---*/
				Set<HostAndPort> hostAndPortsSet = new HashSet<>();
				for (String host : redisServers) {
					String[] addr = host.split(":");
					hostAndPortsSet.add(new HostAndPort(addr[0], Integer.parseInt(addr[1])));
				}

				JedisCluster jedisCluster = new JedisCluster(hostAndPortsSet, jedisPoolConfig);
				JedisClusterClient jcc = new JedisClusterClient(jedisCluster);
				clientMap.put(key, jcc);
			} else {
				/*---single---*/
				String[] addr = redisServers[0].split(":");
				JedisPool pool = new JedisPool(jedisPoolConfig, addr[0], Integer.parseInt(addr[1]));
				JedisClient jc = new JedisClient(pool);
				clientMap.put(key, jc);
			}
		}
	}

	public static IMemClient getJedisClient(String key) {
		return clientMap.get(key);
	}

}
