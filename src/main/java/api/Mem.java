/*
 * Holds four shared cache clients, each created once when the class loads from its own
 * configuration name.
 */
package api;

import org.quadenix.memcached.client.MemAgent;

public class Mem {
	public final static MemAgent MAIN_REDIS =new MemAgent("redis.main");
	public final static MemAgent MAIN = new MemAgent("servers.main");
	public final static MemAgent SSO = new MemAgent("servers.sso");
	public final static MemAgent DICT = new MemAgent("servers.dict");
}
