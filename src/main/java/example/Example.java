/*
 * Runs one script against both the memcached agent and the Redis agent from Mem. For each agent it
 * stores and reads an object, then adds one to a counter held as a plain string. It then fetches
 * the greeting's CAS token and spends that token twice: the first cas should succeed and the
 * second, now stale, should be refused. It ends by matching an address against an IP range rule
 * and by reading a field from SlwJson built from JSON text.
 */
package example;

import api.Mem;

import org.quadenix.common.utils.IpUtil;
import org.quadenix.common.utils.SlwJson;
import org.quadenix.memcached.client.MemAgent;
import org.quadenix.memcached.core.MemData;

/**
 * The cache layer and helpers in a few calls; needs the services (bash scripts/services.sh).
 * Run: mvn -q compile exec:java -Dexec.mainClass=example.Example
 */
public class Example {

	public static void main(String[] args) {
		MemAgent[] caches = { Mem.MAIN, Mem.MAIN_REDIS };
		for (MemAgent mem : caches) {
			// The label is chosen by reference identity with Mem.MAIN, so any other agent in the
			// array is printed as "redis".
			String name = mem == Mem.MAIN ? "memcached" : "redis";
			mem.set("example:greeting", "hello from " + name);
			System.out.println(name + " get: " + mem.get("example:greeting"));
			// The counter is written with setString so the server holds numeric text that incr can
			// add to; "41" plus 1 gives 42.
			mem.setString("example:visits", "41");
			System.out.println(name + " incr: " + mem.incr("example:visits", 1));
			MemData data = mem.gets("example:greeting");
			// Both cas calls pass the token read before either write, so the first changes the
			// value and the second must fail.
			System.out.println(name + " cas: " + mem.cas("example:greeting", "changed", data.getCasUnique())
					+ ", then stale cas: " + mem.cas("example:greeting", "again", data.getCasUnique())
					+ ", value: " + mem.get("example:greeting"));
		}
		System.out.println("10.13.1.94 in 10.13.1.93-95: " + IpUtil.matchIp("10.13.1.93-95", "10.13.1.94"));
		// A string that parses as a JSON object is kept as a nested SlwJson, which get returns and
		// the next line casts.
		SlwJson json = new SlwJson().put("user", "{\"name\":\"ann\"}").put("visits", 42);
		System.out.println("json: " + json + ", user name: " + ((SlwJson) json.get("user")).getString("name"));
		System.exit(0);
	}
}
