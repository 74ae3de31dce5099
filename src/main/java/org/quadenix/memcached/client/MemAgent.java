/*
 * Wraps one cache client, chosen by a configuration key, and runs every caller key through
 * MD5Encode before passing it on, so the backing store only sees digests. The constructor picks
 * the backend once, and each operation forwards to that same IMemClient. gets and cas work as a
 * pair: gets returns the value with its CAS token, and cas writes only if that token still
 * matches.
 */
package org.quadenix.memcached.client;

import org.quadenix.common.utils.Md5Util;
import org.quadenix.memcached.core.IMemClient;
import org.quadenix.memcached.core.MemData;
import org.quadenix.memcached.factory.DangaMemFactory;
import org.quadenix.redis.client.JedisFactory;

public class MemAgent{
	IMemClient mc = null; 
	
	/**
	 * Any key containing "redis." anywhere, such as "cache.redis.main", selects the Redis client;
	 * every other key goes to the memcached factory. A null key throws NullPointerException here.
	 */
	public MemAgent(String key){
		if(key.indexOf("redis.")>=0){
			mc = JedisFactory.getJedisClient(key);
		}else{
			mc = DangaMemFactory.getMemcached(key);
		}
	}
	
	public Object get(String key){
		return mc.get(Md5Util.MD5Encode(key)) ;
	}
	
	public long incr(String key, long step){
		return mc.incr(Md5Util.MD5Encode(key), step) ;
	}
	
	public long decr(String key, long step){
		return mc.decr(Md5Util.MD5Encode(key), step) ;
	}
	
	public boolean set(String key,Object value){
		return mc.set(Md5Util.MD5Encode(key), value) ;
	}
	
	public boolean set(String key,Object value,int second){
		return mc.set(Md5Util.MD5Encode(key), value,second) ;
	}
	
	public boolean setString(String key,String value){
		return mc.setString(Md5Util.MD5Encode(key), value) ;
	}
	
	public boolean setString(String key,String value,int second){
		return mc.setString(Md5Util.MD5Encode(key), value,second) ;
	}
	
	public String getString(String key){
		return mc.getString(Md5Util.MD5Encode(key)) ;
	}
	
	public Object delete(String key){
		return mc.delete(Md5Util.MD5Encode(key)) ;
	}
	
	public MemData gets(String key){
		return mc.casGet(Md5Util.MD5Encode(key)) ;
	}
	
	public boolean cas(String key,Object value,long casUnique){
		return mc.cas(Md5Util.MD5Encode(key),value,casUnique); 
	}
	
	public boolean cas(String key,Object value,int second,long casUnique){
		return mc.cas(Md5Util.MD5Encode(key),value,second,casUnique); 
	}

	public IMemClient getMc() {
		return mc;
	}
}
