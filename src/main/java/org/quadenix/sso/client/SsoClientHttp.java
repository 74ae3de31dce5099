/*
 * Obtains the user from the SSO server over HTTP: a session-id cookie is looked up by session id,
 * otherwise a ticket parameter is exchanged and the returned session id is set as a cookie. Each
 * call uses the inside server address when isInternet is true and the public one otherwise,
 * URL-encodes its one parameter, and parses the JSON reply with parseSsoUser or returns it raw.
 */
package org.quadenix.sso.client;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.quadenix.common.helper.StringHelper;
import org.quadenix.common.utils.SlwJson;
import org.quadenix.common.utils.URLUtil;
import org.quadenix.sso.config.SsoConfig;
import org.quadenix.sso.user.SsoUser;

public class SsoClientHttp {

    /**
     * 获取用户信息
     *
     * @param request
     * @param response
     * @return SsoUser 返回类型
     */
    public static SsoUser getSsoUser(HttpServletRequest request, HttpServletResponse response) {
        SsoUser ssoUser = null;

        // 判断是否已登录
        String sessionId = SsoClientMem.getSession(request);
        // The cookie wins: with a session id present, a ticket on the same request is ignored.
        if (StringHelper.isEmpty(sessionId)) {
            String ticket = request.getParameter(SsoClient.SSO_TICKET);
            if (StringHelper.isNotEmpty(ticket)) {
                ssoUser = getSsoUserByTicket(ticket);
                if (ssoUser != null) {
                    // HttpOnly cookie scoped to path / so every page of the host sends the session
                    // id back; a failed exchange sets no cookie and returns null.
                    Cookie cookie = new Cookie(SsoClient.SSO_SESSION_ID, ssoUser.getSessionId());
                    cookie.setHttpOnly(true);
                    cookie.setPath("/");
                    response.addCookie(cookie);
                }
            }
        } else {
            ssoUser = getSsoUserBySessionId(sessionId);
        }
        return ssoUser;
    }

    /**
     * 登出系统，把用户信息从缓存移除
     *
     * @param request
     */
    public static void quitSso(HttpServletRequest request) {
        String sessionId = SsoClientMem.getSession(request);
        // Without a session cookie there is nothing to end on the server, so no request is made.
        if (StringHelper.isNotEmpty(sessionId)) {
            String server = "";
            if (SsoConfig.getInstance().isInternet()) {
                server = SsoConfig.getInstance().getInsideSsoServer();
            } else {
                server = SsoConfig.getInstance().getSsoServer();
            }
            String serverUri = server + "rest/info/quitSso?sessionId=" + encodeParam(sessionId);
            URLUtil.loadUrl(serverUri);
        }
    }

    /**
     * 根据ticket从sso服务器获取
     *
     * @param ticket
     * @return SsoUser 返回类型
     */
    private static SsoUser getSsoUserByTicket(String ticket) {
        String server = "";
        if (SsoConfig.getInstance().isInternet()) {
            server = SsoConfig.getInstance().getInsideSsoServer();
        } else {
            server = SsoConfig.getInstance().getSsoServer();
        }
        String serverUri = server + "rest/info/getSsoUserByTicket?ticket=" + encodeParam(ticket);
        String jsonData = URLUtil.loadUrl(serverUri);
        return parseSsoUser(jsonData);
    }

    // 根据ticket返回用户JWT信息
    public static String getSsoUserJwtByTicket(String ticket) {
        String server = "";
        if (SsoConfig.getInstance().isInternet()) {
            server = SsoConfig.getInstance().getInsideSsoServer();
        } else {
            server = SsoConfig.getInstance().getSsoServer();
        }
        String serverUri = server + "rest/info/getSsoUserJwtByTicket?ticket=" + encodeParam(ticket);
        // Returns the reply text unparsed, unlike the ticket lookup that builds an SsoUser.
        return URLUtil.loadUrl(serverUri);
    }

    public static void main(String[] args) {
        // Calls the .action URL on the public server, not the rest/info path, with a fixed session
        // id and discards the parsed result.
        String au_url = SsoConfig.getInstance().getSsoServer() + "getSsoUserBySessionId.action?sessionId=SESSION_ID_PLACEHOLDER ";
        String result = URLUtil.loadUrl(au_url);
        parseSsoUser(result);
    }

    /**
     * 根据sessionid从sso服务器获取
     *
     * @param sessionId
     * @return SsoUser 返回类型
     */
    private static SsoUser getSsoUserBySessionId(String sessionId) {
        String server = "";
        if (SsoConfig.getInstance().isInternet()) {
            server = SsoConfig.getInstance().getInsideSsoServer();
        } else {
            server = SsoConfig.getInstance().getSsoServer();
        }
        String serverUri = server + "rest/info/getSsoUserBySessionId?sessionId=" + encodeParam(sessionId);
        String jsonData = URLUtil.loadUrl(serverUri);
        return parseSsoUser(jsonData);
    }

    private static String encodeParam(String value) {
        try {
            // Every JVM must support UTF-8, so the checked exception does not arise in practice;
            // e.g. a b&c encodes to a+b%26c.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 解析用户JSON为SsoUser对象
     *
     * @param jsonData
     * @return SsoUser 返回类型
     */
    private static SsoUser parseSsoUser(String jsonData) {
        SsoUser ssoUser = null;
        try {
            if (StringHelper.isNotEmpty(jsonData)) {
                SlwJson jsonObj = SlwJson.parseObject(jsonData);
                // The reply must look like {"result":"0","info":{...}}; a missing result or info
                // key throws inside the try and ends in null.
                String result = jsonObj.get("result").toString();
                if ("0".equals(result)) {
                    SlwJson data = (SlwJson) jsonObj.get("info");
                    ssoUser = new SsoUser();
                    ssoUser.setUserId((String) data.get("userId"));
                    ssoUser.setUserName((String) data.get("userName"));
                    ssoUser.setLoginName((String) data.get("loginName"));
                    ssoUser.setSessionId((String) data.get("sessionId"));
                }
            }
            // Null for an empty reply or a result other than 0, and the catch prints the error and
            // returns null, so callers see a user or null.
            return ssoUser;
        } catch (Exception e) {
            e.printStackTrace();

        }

        return null;
    }
}
