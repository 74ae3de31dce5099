/*
 * Sends memcached text-protocol commands straight over connections lent by ServerHost objects.
 * Each call hashes the key to a slot in the servers array and walks forward past hosts that are
 * not normal. The chosen ServerHost hands out a ServerIO; the command is written and flushed, one
 * reply is read, and the ServerIO goes back through close on success or closeAlive after an
 * exception. Stores run ServerIO's serialize then zip, and reads undo them with unZip then
 * deserialize. The ServerHost objects live in SlwMemFactory's hosts map, keyed by the same
 * host:port strings held in servers.
 */
package org.quadenix.memcached.core;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quadenix.memcached.factory.SlwMemFactory;

public class SlwMemcachedClient implements IMemClient {
	private static Log log = LogFactory.getLog(SlwMemcachedClient.class);
	/**
	 * Each entry must be a key of SlwMemFactory.getHostsMap(); the order decides which server a
	 * key lands on, so reordering the array moves keys.
	 */
	private String[] servers;
	public static final String defaultEncoding = "UTF-8";

	/**
	 * Values 2 and 8 are separate bits, so both can be set in one flags word.
	 */
	public final static int F_COMPRESSED = 1 << 1;
	public final static int F_SERIALIZED = 1 << 3;

	private static final String VALUE = "VALUE";
	private static final String DELETED = "DELETED";
	private static final String STORED = "STORED";
	private static final String END = "END";

	public SlwMemcachedClient(String[] servers) {
		this.servers = servers;
	}

	public ServerHost getHost(String key) {
		return new HostFinder(key).getHost();
	}

	/**
	 * Built fresh for each lookup; begin keeps the starting slot so the probe stops after one full
	 * circle.
	 */
	private class HostFinder {
		private int begin;
		private String key;

		public HostFinder(String key) {
			this.key = key;
		}

		public ServerHost getHost() {
			switch (servers.length) {
			case 0:
				return null;
			case 1:
				begin = 0;
				break;
			default:
				// The remainder lies strictly between -length and length, so Math.abs never meets
				// Integer.MIN_VALUE; with 3 servers and hashCode -7, -7 % 3 = -1 gives slot 1.
				begin = Math.abs(key.hashCode() % servers.length);
				break;
			}

			return getHostByIndex(begin);
		}

		/**
		 * Recursive walk: with 3 servers and begin 1 it tries 1, 2, 0 and returns null when the
		 * index comes back to 1, so the depth is at most servers.length.
		 */
		private ServerHost getHostByIndex(int index) {
			String key = servers[index];
			ServerHost host = SlwMemFactory.getHostsMap().get(key);
			if (host.isNormal()) {
				return host;
			} else {
				index = (index + 1) % servers.length;
				if (index == begin) {
					return null;
				} else {
					return getHostByIndex(index);
				}
			}
		}
	}

	/**
	 * Shared body of set and cas; second fills the protocol's exptime field, where 0 means no
	 * expiry.
	 */
	private boolean set(String cmdname, MemData memData, int second) {
		if (cmdname == null || cmdname.trim().equals("") || memData.key == null) {
			log.error("key is null or cmd is null/empty for set()");
			return false;
		}

		if (memData.value == null) {
			log.error("trying to store a null value to cache");
			return false;
		}

		ServerHost host = this.getHost(memData.key);
		if (host == null) {
			log.error("get ServerHost error");
			return false;
		}

		ServerIO serverio = host.getServerIO();
		if (serverio == null) {
			log.error("get ServerIO error");
			return false;
		}

		boolean bRet = false;
		try {
			// Serialize runs before zip, and get undoes them in the reverse order, so the two
			// sides must stay matched.
			serverio.serialize(memData);
			serverio.zip(memData);

			String cmd = "";
			if ("cas".equals(cmdname)) {
				// The cas line adds the unique taken from an earlier gets, e.g. cas k 8 0 5 42
				// followed by CRLF.
				cmd = String.format("%s %s %d %d %d %d\r\n", cmdname, memData.key, memData.flags, second,
						memData.byteValue.length, memData.casUnique);
			} else {
				cmd = String.format("%s %s %d %d %d\r\n", cmdname, memData.key, memData.flags, second,
						memData.byteValue.length);
			}
			// Header, data block, then CRLF, e.g. set k 0 60 5, five bytes, CRLF; the byte count
			// in the header must equal byteValue.length or the server misreads the block.
			serverio.write(cmd.getBytes());
			serverio.write(memData.byteValue);
			serverio.write("\r\n".getBytes());
			serverio.flush();
			String line = serverio.readLine();
			// Only STORED succeeds; NOT_STORED, EXISTS or NOT_FOUND leave bRet false.
			if (STORED.equals(line)) {
				bRet = true;
			}
			host.close(serverio);
		} catch (Exception e) {
			host.closeAlive(serverio);
			log.error("++++ exception thrown while writing bytes to server on set");
			log.error(e.getMessage(), e);
		}

		return bRet;
	}

	public MemData get(String cmdname, String key) {
		if (cmdname == null || cmdname.trim().equals("") || key == null) {
			log.error("key is null or cmd is null/empty for get()");
			return null;
		}

		ServerHost host = this.getHost(key);
		if (host == null) {
			log.error("get ServerHost error");
			return null;
		}
		ServerIO serverio = host.getServerIO();
		if (serverio == null) {
			log.error("get ServerIO error");
			return null;
		}

		try {
			MemData memData = new MemData(key);

			String cmd = cmdname + " " + key + "\r\n";
			serverio.write(cmd.getBytes());
			serverio.flush();
			// Reads until END; a miss sends END alone, so the MemData returned then holds nothing
			// from a VALUE line.
			while (true) {
				String line = serverio.readLine();
				if (line.startsWith(VALUE)) {
					// E.g. VALUE k 2 5 77: info[2] (2) is the flags, info[3] (5) the byte count,
					// and info[4] (77) the unique, read only for gets.
					String[] info = line.split(" ");
					int flag = Integer.parseInt(info[2]);
					memData.flags = flag;
					int length = Integer.parseInt(info[3]);
					if ("gets".equals(cmdname)) {
						long casUnique = Long.parseLong(info[4]);
						memData.casUnique = casUnique;
					}
					byte[] bytes = new byte[length];
					serverio.read(bytes);
					// The protocol ends each data block with CRLF; clearing it before the next
					// readLine keeps the loop on header lines.
					serverio.clearEOL();
					memData.byteValue = bytes;
					serverio.unZip(memData);
					serverio.deserialize(memData);
				} else if (END.equals(line)) {
					break;
				}
			}
			host.close(serverio);
			return memData;
		} catch (Exception e) {
			host.closeAlive(serverio);
			log.error("++++ exception thrown while trying to get object from cache for key: " + key + " -- " + e.getMessage());
		}

		return null;
	}

	@Override
	public Object get(String key) {
		MemData item = this.get("get", key);
		if (item == null) {
			return null;
		}
		return item.getValue();
	}

	@Override
	public MemData casGet(String key) {
		return this.get("gets", key);
	}

	@Override
	public boolean delete(String key) {
		if (key == null) {
			log.error("null value for key passed to delete()");
			return false;
		}

		ServerHost host = this.getHost(key);
		if (host == null) {
			log.error("get ServerHost error");
			return false;
		}
		ServerIO serverio = host.getServerIO();
		if (serverio == null) {
			log.error("get ServerIO error");
			return false;
		}

		// Only DELETED counts; NOT_FOUND for an absent key returns false.
		StringBuilder command = new StringBuilder("delete ").append(key);
		command.append("\r\n");
		boolean bRet = false;
		try {
			serverio.write(command.toString().getBytes());
			serverio.flush();
			String line = serverio.readLine();
			if (DELETED.equals(line)) {
				bRet = true;
			}
			host.close(serverio);
		} catch (IOException e) {
			host.closeAlive(serverio);
			log.error("++++ exception thrown while writing bytes to server on delete");
			log.error(e.getMessage(), e);
		}
		return bRet;
	}

	@Override
	public boolean set(String key, Object value) {
		MemData item = new MemData(key, value);
		return this.set("set", item, 0);
	}

	@Override
	public boolean cas(String key, Object value, long casUnique) {
		MemData item = new MemData(key, value, casUnique);
		return this.set("cas", item, 0);
	}

	@Override
	public boolean set(String key, Object value, int second) {
		MemData item = new MemData(key, value);
		return this.set("set", item, second);
	}

	@Override
	public boolean cas(String key, Object value, int second, long casUnique) {
		MemData item = new MemData(key, value, casUnique);
		return this.set("cas", item, second);
	}

	public String[] getServers() {
		return servers;
	}

	@Override
	public boolean setString(String key, String value) {
		return set(key, value);
	}

	@Override
	public boolean setString(String key, String value, int second) {
		return set(key, value, second);
	}

	@Override
	public String getString(String key) {
		return (String) get(key);
	}

	@Override
	public long incr(String key, long step) {
		return incrdecr("incr", key, step);
	}

	@Override
	public long decr(String key, long step) {
		return incrdecr("decr", key, step);
	}

	/**
	 * memcached counts only a value stored as plain digits; any other answer gives -1
	 */
	private long incrdecr(String cmdname, String key, long step) {
		if (key == null) {
			log.error("null value for key passed to " + cmdname + "()");
			return -1;
		}

		ServerHost host = this.getHost(key);
		if (host == null) {
			log.error("get ServerHost error");
			return -1;
		}
		ServerIO serverio = host.getServerIO();
		if (serverio == null) {
			log.error("get ServerIO error");
			return -1;
		}

		long ret = -1;
		try {
			// E.g. incr hits 5 answered with 12 returns 12; NOT_FOUND or an error line fails the
			// digit match and leaves -1.
			serverio.write(String.format("%s %s %d\r\n", cmdname, key, step).getBytes());
			serverio.flush();
			String line = serverio.readLine();
			if (line.matches("\\d+")) {
				ret = Long.parseLong(line);
			}
			host.close(serverio);
		} catch (IOException e) {
			host.closeAlive(serverio);
			log.error("++++ exception thrown while writing bytes to server on " + cmdname);
			log.error(e.getMessage(), e);
		}
		return ret;
	}

	@Override
	public boolean flushAll() {
		boolean bRet = true;
		for (String server : servers) {
			// flushAll() is called before && so a false from one server never skips flushing the
			// rest.
			bRet = SlwMemFactory.getHostsMap().get(server).flushAll() && bRet;
		}
		return bRet;
	}
}
