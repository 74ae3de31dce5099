/*
 * Carries one cache entry between the client and the serializers: its key, object value, encoded
 * bytes with format flags, and CAS token. Serializers fill byteValue and flags from value, or fill
 * value back from them, so which fields are set depends on the direction.
 */
package org.quadenix.memcached.core;

public class MemData {
	protected Object value;
	protected String key;
	protected byte[] byteValue;
	protected int flags = 0;
	protected long casUnique = 0;
	
	public MemData(String key){
		this.key = key;
	}
	
	public MemData(String key,Object value){
		this.key = key;
		this.value = value;
	}
	
	public MemData(String key,Object value,long casUnique){
		this.key = key;
		this.value = value;
		this.casUnique = casUnique;
	}
	
	public MemData(String key, byte[] byteValue,int flags){
		this.key = key;
		this.byteValue = byteValue;
		this.flags = flags;
	}
	
	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public long getCasUnique() {
		return casUnique;
	}

	public void setCasUnique(long casUnique) {
		this.casUnique = casUnique;
	}
}
