/*
 * Tests IP pattern matching and the client address lookup with FakeHttp requests.
 */
package org.quadenix.common.utils;

import static org.junit.Assert.*;
import static org.quadenix.test.FakeHttp.answers;
import static org.quadenix.test.FakeHttp.request;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** IP rules and the client address behind proxies. */
public class IpUtilTest {

	@Test
	public void patterns() {
		assertTrue(IpUtil.matchIp("10.13.1.94", "10.13.1.94"));
		// "*" matches any address, an IPv6 one too.
		assertTrue(IpUtil.matchIp("*", "0:0:0:0:0:0:0:1"));
		assertTrue(IpUtil.matchIp("10.13.1.*", "10.13.1.94"));
		assertFalse(IpUtil.matchIp("10.13.2.*", "10.13.1.94"));
		// Ranges include both ends: 94 lies within 93-95, but not within 1-92.
		assertTrue(IpUtil.matchIp("10.13.1.93-95", "10.13.1.94"));
		assertFalse(IpUtil.matchIp("10.13.1.1-92", "10.13.1.94"));
		// With only three parts, the range applies to the third octet: 1 is within 1-3, but not
		// within 2-3.
		assertTrue("short prefix, range on its last octet", IpUtil.matchIp("10.13.1-3", "10.13.1.94"));
		assertFalse(IpUtil.matchIp("10.13.2-3", "10.13.1.94"));
		// A null pattern matches nothing instead of throwing.
		assertFalse(IpUtil.matchIp(null, "10.13.1.94"));
	}

	@Test
	public void listsAndMaps() {
		// A list matches when any entry matches; an empty list never does.
		assertTrue(IpUtil.matchIpList(Arrays.asList("192.168.0.1", "10.13.1.*"), "10.13.1.7"));
		assertFalse(IpUtil.matchIpList(Collections.emptyList(), "10.13.1.7"));
		// The map's values are the patterns checked: 7 lies within 1-9, but not within 1-6.
		assertTrue(IpUtil.matchIpMap(Collections.singletonMap("office", "10.13.1.1-9"), "10.13.1.7"));
		assertFalse(IpUtil.matchIpMap(Collections.singletonMap("office", "10.13.1.1-6"), "10.13.1.7"));
	}

	@Test
	public void clientIpTakesProxyHeadersFirst() {
		// The first address in a comma-separated x-forwarded-for wins over the remote address.
		assertEquals("1.2.3.4", IpUtil.getClientIp(request(answers(
				"getHeader:x-forwarded-for", "1.2.3.4, 5.6.7.8", "getRemoteAddr", "9.9.9.9"))));
		// The value "unknown" is skipped and the next header is used.
		assertEquals("5.6.7.8", IpUtil.getClientIp(request(answers(
				"getHeader:x-forwarded-for", "unknown", "getHeader:Proxy-Client-IP", "5.6.7.8"))));
		assertEquals("6.6.6.6", IpUtil.getClientIp(request(answers("getHeader:WL-Proxy-Client-IP", "6.6.6.6"))));
		// With no proxy headers the remote address is returned.
		assertEquals("9.9.9.9", IpUtil.getClientIp(request(answers("getRemoteAddr", "9.9.9.9"))));
	}
}
