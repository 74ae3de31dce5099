/*
 * At class load, creates one SlwMemcachedClient per configured group and one ServerHost per
 * host:port entry, keyed by that exact string, which the clients later use for host lookups and
 * flushAll. It starts a MonitorThread only when the config enables it, after both maps are filled.
 */
package org.quadenix.memcached.factory;

import java.util.HashMap;
import java.util.Map;

import org.quadenix.memcached.client.MemConfig;
import org.quadenix.memcached.core.MonitorThread;
import org.quadenix.memcached.core.ServerHost;
import org.quadenix.memcached.core.SlwMemcachedClient;

public class SlwMemFactory {

	private final static Map<String, SlwMemcachedClient> clientMap = new HashMap<>();
	private final static Map<String, ServerHost> hostsMap = new HashMap<>();

	static {
		System.out.println(MemConfig.getInstance().getClientApp() + " static程序执行 ");
		MemConfig mc = MemConfig.getInstance();
		for (String key : mc.getServers()) {
			key = key.trim();
			String[] servers = mc.getMemServers(key);
			SlwMemcachedClient smc = new SlwMemcachedClient(servers);
			clientMap.put(key, smc);
			for (String server : servers) {
				// Entries need host:port form; one without a colon fails at ip_port[1] and with it
				// class initialization. The same address in two groups maps to one ServerHost, the
				// last one made.
				String[] ip_port = server.split(":");
				ServerHost host = new ServerHost(ip_port[0], Integer.parseInt(ip_port[1]));
				hostsMap.put(server, host);
			}
		}
		if (mc.isMonitorOpen()) {
			System.out.println("监控线程开启...");
			new MonitorThread().start();
		}
	}

	public static SlwMemcachedClient getMemcached(String key) {
		return clientMap.get(key);
	}

	public static Map<String, ServerHost> getHostsMap() {
		return hostsMap;
	}
}
