/*
 * Routes user lookup and logout to a back end chosen by SsoConfig's protocol: the exact string
 * http selects SsoClientHttp, which asks the SSO server over REST, and any other value, null
 * included, selects SsoClientMem, which reads the shared cache.
 */
package org.quadenix.sso.client;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.quadenix.sso.config.SsoConfig;
import org.quadenix.sso.user.SsoUser;

/**
 *  类介绍 ：子系统对接单点登录服务器信息处理
 */
public class SsoClient {

    public static final String SSO_SESSION_ID = "cssSessionId";
    public static final String SSO_TICKET = "cssSsoTicket";
    public static final String SSO_SESSION_TIMEOUT = "CSS_SSO_Session_Timeout";
    /**
     * Default user-cache lifetime in seconds, used by SsoClientMem when no timeout is stored.
     */
    public static final int TIMEOUT_VALUE = 3600;

    /**
     * 获取用户信息
     *
     * @param request
     * @param response
     * @return SsoUser 返回类型
     */
    public static SsoUser getSsoUser(HttpServletRequest request, HttpServletResponse response) {
        SsoUser ssoUser = null;
        if ("http".equals(SsoConfig.getInstance().getSsoProtocol())) {
            ssoUser = SsoClientHttp.getSsoUser(request, response);
        } else {
            ssoUser = SsoClientMem.getSsoUser(request, response);
        }
        return ssoUser;
    }

    /**
     * 登出系统，把用户信息从缓存移除
     *
     * @param request
     */
    public static void quitSso(HttpServletRequest request) {
        //清除用户session
        request.getSession().removeAttribute(BaseUCConstant.BASEUC_SESSION_KEY);

        // The local session attribute is cleared before the central entry; getSession() creates a
        // session if the request had none.
        if ("http".equals(SsoConfig.getInstance().getSsoProtocol())) {
            SsoClientHttp.quitSso(request);
        } else {
            SsoClientMem.quitSso(request);
        }
    }
}
