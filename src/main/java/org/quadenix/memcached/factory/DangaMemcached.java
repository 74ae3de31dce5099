/*
 * Adapts the whalin MemCachedClient to IMemClient, talking through the SockIOPool named by the
 * constructor argument. The string methods and second-based overloads forward to the library's
 * set, get and cas, and casGet wraps the library's gets result in a MemData.
 */
package org.quadenix.memcached.factory;

import com.whalin.MemCached.MemCachedClient;
import com.schooner.MemCached.MemcachedItem;

import java.util.Date;

import org.quadenix.memcached.core.IMemClient;
import org.quadenix.memcached.core.MemData;

public class DangaMemcached extends MemCachedClient implements IMemClient {

	public DangaMemcached(String key) {
		super(key);
	}

	@Override
	public boolean setString(String key, String value, int second) {
		return set(key, value, second);
	}

	@Override
	public boolean setString(String key, String value) {
		return set(key, value);
	}

	@Override
	public String getString(String key) {
		return (String) get(key);
	}

	@Override
	public boolean set(String key, Object value, int second) {
		// 1000L keeps the multiply in long: 3,000,000 seconds is 3,000,000,000 ms, past int range.
		return set(key, value, new Date(1000L*second));
	}

	@Override
	public boolean cas(String key, Object value, int second, long casUnique) {
		return cas(key, value, new Date(1000L*second), casUnique);
	}

	@Override
	public MemData casGet(String key) {
		MemData item = new MemData(key);
		MemcachedItem mi = gets(key);
		// A miss gives null, not an empty MemData.
		if (mi == null) {
			return null;
		}
		item.setCasUnique(mi.getCasUnique());
		item.setValue(mi.getValue());
		return item;
	}

}
