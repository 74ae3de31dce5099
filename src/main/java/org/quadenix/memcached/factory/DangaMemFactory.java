/*
 * At class load, builds one named SockIOPool per configured server group, skipping names that
 * contain "redis.". Each pool is configured from MemConfig and initialized before a DangaMemcached
 * bound to that pool name is created. getMemcached then only looks the client up, giving null for
 * an unknown or redis group.
 */
package org.quadenix.memcached.factory;

import com.whalin.MemCached.SockIOPool;

import java.util.HashMap;
import java.util.Map;

import org.quadenix.memcached.client.MemConfig;

public class DangaMemFactory {
	private final static Map<String, DangaMemcached> clientMap = new HashMap<>();

	static {
		System.out.println("DangaMemcached static程序执行");
		MemConfig mc = MemConfig.getInstance();
		for (String key : mc.getServers()) {
			key = key.trim();
			// Redis groups are built by JedisFactory instead.
			if (key.indexOf("redis.") >= 0) {
				continue;
			}
			String[] memServers = mc.getMemServers(key);

			SockIOPool pool = SockIOPool.getInstance(key);
			pool.setServers(memServers);
			pool.setWeights(mc.getWeights());
			pool.setInitConn(mc.getInitConn());
			pool.setMinConn(mc.getMinConn());
			pool.setMaxConn(mc.getMaxConn());
			pool.setMaxIdle(mc.getMaxIdle());
			pool.setMaintSleep(mc.getMaintSleep());
			pool.setNagle(mc.isNagle());
			pool.setSocketTO(mc.getSocketTO());
			pool.setSocketConnectTO(mc.getSocketConnectTO());
			pool.initialize();

			DangaMemcached mcc = new DangaMemcached(key);
			clientMap.put(key, mcc);
		}
	}

	public static DangaMemcached getMemcached(String key) {
		return clientMap.get(key);
	}
}
