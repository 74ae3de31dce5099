/*
 * Matches client IP addresses against simple patterns and picks a client address out of a servlet
 * request. matchIp turns a dotted pattern into a regular expression; the pattern may use *
 * wildcards, a trailing low-high range, or fewer than four segments, and any range is then checked
 * as numbers. matchIpMap and matchIpList try an exact match before trying each pattern.
 * getClientIp prefers proxy headers and falls back to the socket address. getIp replaces loopback
 * addresses with this host's address and keeps only the first entry of a comma-separated list.
 */
package org.quadenix.common.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

public class IpUtil {

	public static void main(String[] args) {

		boolean bRet = false;
		boolean isWhite = false;
		System.out.println(isWhite ^ bRet);

		String patternStr = "10.13.1.*";
		String ip = "10.13.1.94";
		bRet = matchIp(patternStr, ip);
		System.out.println(bRet + "\t" + patternStr + ", " + ip + " ");

		patternStr = "10.13.1.1-92";
		ip = "10.13.1.94";
		bRet = matchIp(patternStr, ip);
		System.out.println(bRet + "\t" + patternStr + ", " + ip + " ");

		patternStr = "10.13.1.93-95";
		ip = "10.13.1.94";
		bRet = matchIp(patternStr, ip);
		System.out.println(bRet + "\t" + patternStr + ", " + ip + " ");

		patternStr = "10.13.2-3";
		ip = "10.13.1.94";
		bRet = matchIp(patternStr, ip);
		System.out.println(bRet + "\t" + patternStr + ", " + ip + " ");

		patternStr = "10.13.1-3";
		ip = "10.13.1.94";
		bRet = matchIp(patternStr, ip);
		System.out.println(bRet + "\t" + patternStr + ", " + ip + " ");
		
		patternStr = "*";
		ip = "10.13.1.94";
		bRet = matchIp(patternStr, ip);
		System.out.println(bRet + "\t" + patternStr + ", " + ip + " ");
		
		patternStr = "*";
		ip = "0:0:0:0:0:0:0:1";
		bRet = matchIp(patternStr, ip);
		System.out.println(bRet + "\t" + patternStr + ", " + ip);
		
	}

	/**
	 * 
	 * @param patternStr 192.168.1.*;  192.168.1.1-93; *
	 */
	public static boolean matchIp(String patternStr, String ip) {
		
		// A null pattern never matches, but ip must be non-null because ip.equals is called before
		// any pattern parsing.
		if(patternStr == null) {
			return false;
		}
		
		if(ip.equals(patternStr) || "*".equals(patternStr)) {
			return true;
		}
		
		boolean bRet = false;
		// Accepts one decimal segment from 0 to 255; two-digit forms with a leading zero, such as
		// 05, also pass.
		String octetRegex = "(1\\d{1,2}|2[0-4]\\d|25[0-5]|\\d{1,2})";

		String[] patternParts = patternStr.split("\\.");
		int len = patternParts.length;
		String[] rangeParts = null;
		
		// Only the last pattern segment can hold a range, and only if the dash is not its first
		// character. That segment becomes a wildcard, so the regex checks only the shape and the
		// bounds are checked as numbers after a match.
		if( patternParts[len-1].indexOf("-") > 0) {
			rangeParts = patternParts[len-1].split("-");
			patternParts[len-1] = "*";
		}
		
		String regex = "^";
		for(int i=0; i<len; i++) {
			regex += ("*".equals(patternParts[i]) ? octetRegex : patternParts[i]) + ".";
		}
		// A pattern with fewer than four segments is padded with wildcard octets, so "10.13"
		// matches any 10.13.x.y.
		if(len <4 ) {
			for(int i=len; i<4; i++) {
				regex += octetRegex + ".";
			}
		}
		
		// Drops the separator added after the last segment and anchors the end, so "10.13.1.*"
		// becomes ^10.13.1.(octet)$.
		regex = regex.substring(0, regex.length() - 1) + "$";

		Pattern pattern = Pattern.compile(regex);
		Matcher matcher= pattern.matcher(ip); 
		bRet = matcher.matches();
		
		// 前面各段匹配时，范围所在段的数值须在指定范围内
		if(bRet && rangeParts != null) {
    		int num = Integer.parseInt(ip.split("\\.")[len-1]);
    		bRet = num>= Integer.parseInt(rangeParts[0]) && num <= Integer.parseInt(rangeParts[1]);
    	}

		return bRet;
	}
	

	/**
	 * matchIpMap
	 * 
	 * @param ipMap
	 * @param ip
	 * @return 匹配与非匹配
	 */
	public static boolean matchIpMap(Map<String, String> ipMap, String ip) {

		// A null or empty map matches nothing. The exact match is looked up by key, but pattern
		// matching uses each entry's value.
		if (ipMap == null || ipMap.size() < 1) {
			return false;
		}
		if (ipMap.containsKey(ip)) {
			return true;
		}

		for (Map.Entry<String, String> entry : ipMap.entrySet()) {
			if (matchIp(entry.getValue(), ip)) {
				return true;
			}
		}

		return false;
	}

	public static boolean matchIpList(List<String> ips, String ip) {

		// Same order as matchIpMap, applied to a list: an empty list matches nothing, then an
		// exact contains check, then each element is tried as a pattern.
		if (ips == null || ips.size() < 1) {
			return false;
		}
		if (ips.contains(ip)) {
			return true;
		}

		for (String ipStr : ips) {
			if (matchIp(ipStr, ip)) {
				return true;
			}
		}

		return false;
	}

	public static boolean isBlankIp(String ipAddress) {

		// The text "unknown", in any letter case, is treated the same as a missing value.
		if (ipAddress == null || ipAddress.length() == 0 || "unknown".equalsIgnoreCase(ipAddress)) {
			return true;
		}
		return false;
	}

	public static String getClientIp(ServletRequest request) {
		// A non-HTTP request makes this cast throw ClassCastException.
		return getClientIp((HttpServletRequest) request);
	}

	public static String getClientIp(HttpServletRequest request) {

		String ipAddress = getProxyClientIp(request);

		if (isBlankIp(ipAddress)) {
			ipAddress = getRemoteIp(request);
		}
		return ipAddress;
	}

	public static String getProxyClientIp(HttpServletRequest request) {

		String ipAddress = request.getHeader("x-forwarded-for");

		if (isBlankIp(ipAddress)) {
			ipAddress = request.getHeader("Proxy-Client-IP");
		}

		if (isBlankIp(ipAddress)) {
			ipAddress = request.getHeader("WL-Proxy-Client-IP");
		}

		// Whichever header supplied the value, it is normalised by getIp.
		if (!isBlankIp(ipAddress)) {
			ipAddress = getIp(ipAddress);
		}

		return ipAddress;
	}
	
	public static String getRemoteIp(HttpServletRequest request) {

		String ipAddress = request.getRemoteAddr();

		if (!isBlankIp(ipAddress)) {
			ipAddress = getIp(ipAddress);
		}
		return ipAddress;
	}

	public static String getIp(String ipAddress) {
		if ( ipAddress.equals("127.0.0.1")
		  || ipAddress.equals("0:0:0:0:0:0:0:1")) {
			InetAddress inet = null;
			try {
				inet = InetAddress.getLocalHost();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			if (inet != null) {
				ipAddress = inet.getHostAddress();
			}
		} else {
			if (ipAddress.indexOf(",") > 0) {
				ipAddress = ipAddress.substring(0, ipAddress.indexOf(","));
			}
		}
		return ipAddress;
	}


}
