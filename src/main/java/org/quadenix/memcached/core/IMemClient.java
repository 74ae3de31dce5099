/*
 * Defines the cache operations that MemAgent forwards to: plain and string writes with optional
 * expiry seconds, compare-and-set writes keyed on the token from casGet, reads, counters, deletion
 * and a full flush.
 */
package org.quadenix.memcached.core;

public interface IMemClient {
	public boolean set(String key, Object value);
    public boolean set(String key, Object value, int second);
    public boolean setString(String key, String value);
    public boolean setString(String key, String value, int second);
     
	public boolean cas(String key, Object value, long casUnique);
	public boolean cas(String key, Object value, int second, long casUnique);
	
	public Object get(String key);
	public String getString(String key);
	public MemData casGet(String key);
    public boolean delete(String key);
    public long incr(String key, long step);
    public long decr(String key, long step);
    public boolean flushAll();
}
