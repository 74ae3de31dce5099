/*
 * Resolves the user from the shared Mem.SSO cache without calling the SSO server, taking the
 * session id from the cssSessionId cookie or else from a one-time ticket mapped to it. Each
 * successful lookup rewrites the user entry with its timeout and sets that session's score in the
 * OnlineConstant.KEY sorted set of the main Redis to its expiry in milliseconds. Logout deletes
 * the entry and sets the score to now.
 */
package org.quadenix.sso.client;

import api.Mem;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.quadenix.common.helper.StringHelper;
import org.quadenix.common.utils.CookieUtil;
import org.quadenix.redis.client.JedisClient;
import org.quadenix.sso.online.OnlineConstant;
import org.quadenix.sso.user.SsoUser;

import redis.clients.jedis.Jedis;

public class SsoClientMem {
    public static String getSession(HttpServletRequest request) {
        // Shared with SsoClientHttp, which reads the same cookie.
        return CookieUtil.GetCookies(SsoClient.SSO_SESSION_ID, request);
    }

    /**
     * 获取用户信息
     *
     * @param request
     * @param response
     * @return SsoUser 返回类型
     */
    public static SsoUser getSsoUser(HttpServletRequest request, HttpServletResponse response) {
        String sessionId = getSessionId(request, response);
        return getSsoUserBySessionId(sessionId);
    }

    /**
     * 登出系统，把用户信息从缓存移除
     *
     * @param request
     */
    public static void quitSso(HttpServletRequest request) {
        String sessionId = getSession(request);
        removeUserFromMem(sessionId);
    }

    private static SsoUser getSsoUserBySessionId(String sessionId) {
        SsoUser ssoUser = null;
        if (StringHelper.isNotEmpty(sessionId)) {
            // A missing entry yields null without touching the online set.
            ssoUser = (SsoUser) Mem.SSO.get(sessionId);
            if (ssoUser != null) {
                Integer timeout = (Integer) Mem.SSO.get(SsoClient.SSO_SESSION_TIMEOUT);
                // The timeout is read from the cache on each lookup, falling back to 3600 seconds;
                // rewriting the entry restarts its lifetime, so activity keeps the user logged in.
                if (timeout == null) {
                    timeout = SsoClient.TIMEOUT_VALUE;
                }
                // 刷新用户缓存的过期时间
                setUserToMem(sessionId, ssoUser, timeout);
            }
        }
        return ssoUser;
    }


    private static String getSessionId(HttpServletRequest request, HttpServletResponse response) {
        String sessionId = getSession(request);
        if (StringHelper.isEmpty(sessionId)) {
            String ticket = request.getParameter(SsoClient.SSO_TICKET);
            if (StringHelper.isNotEmpty(ticket)) {
                sessionId = getSessionIdByTicket(ticket, response);
            }
        }
        return sessionId;
    }

    // ticket只能使用一次，换取sessionId后即删除
    private static String getSessionIdByTicket(String ticket, HttpServletResponse response) {
        String sessionId = (String) Mem.SSO.get(ticket);
        if (StringHelper.isNotEmpty(sessionId)) {
            Mem.SSO.delete(ticket);
            // The cookie then replaces the ticket, so later requests skip this exchange.
            setSession(response, sessionId);
        }
        return sessionId;
    }

    private static void setSession(HttpServletResponse response, String sessionId) {
        Cookie cookie = new Cookie(SsoClient.SSO_SESSION_ID, sessionId);
        cookie.setHttpOnly(true);
        cookie.setPath("/");
        response.addCookie(cookie);
    }

    private static void setUserToMem(String sessionId, SsoUser ssoUser, Integer timeout) {
        Mem.SSO.set(sessionId, ssoUser, timeout);

        // 在线用户集合中记录过期时间
        JedisClient jc = (JedisClient) Mem.MAIN_REDIS.getMc();
        Jedis jedis = jc.getResource();
        // timeout is in seconds; 1000L makes the product long, e.g. 3600 gives now plus 3,600,000
        // ms.
        long expireTime = System.currentTimeMillis() + (timeout * 1000L);
        try {
            // zadd overwrites an existing member's score, so the set keeps one entry per session
            // with its latest expiry.
            jedis.zadd(OnlineConstant.KEY, expireTime, sessionId);
        } finally {
            // Closing in finally returns the connection even when zadd throws.
            jedis.close();
        }
    }

    private static void removeUserFromMem(String sessionId) {
        Mem.SSO.delete(sessionId);

        // 把过期时间设为当前时间，标记为已下线
        JedisClient jc = (JedisClient) Mem.MAIN_REDIS.getMc();
        Jedis jedis = jc.getResource();
        long currentTime = System.currentTimeMillis();
        try {
            // The session stays in the set; only its score drops to now, so readers comparing
            // scores with the clock see it as offline.
            jedis.zadd(OnlineConstant.KEY, currentTime, sessionId);
        } finally {
            jedis.close();
        }
    }
}
