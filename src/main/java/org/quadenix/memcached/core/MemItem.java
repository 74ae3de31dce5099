/*
 * Holds a value together with its CAS token in public fields.
 */
package org.quadenix.memcached.core;

public final class MemItem {
	public long casUnique;
	public Object value;
	
	public long getCasUnique() {
		return casUnique;
	}
	
	public Object getValue() {
		return value;
	}
}
