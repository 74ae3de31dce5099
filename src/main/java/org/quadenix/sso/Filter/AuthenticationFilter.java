/*
 * Guards each request with single sign-on when SsoConfig has it switched on, passing requests
 * through untouched when it is off or the URL matches ignorePattern. Otherwise it asks SsoClient
 * for the central user and compares it with the SsoUser kept in the HTTP session under
 * BASEUC_SESSION_KEY. A new or switched user is stored and sent to the landing page, and a failed
 * ticket goes to the error page. An anonymous request has its path saved in a cookie, then is
 * redirected to the SSO server's check action.
 */
package org.quadenix.sso.Filter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.quadenix.common.helper.StringHelper;
import org.quadenix.sso.client.BaseUCConstant;
import org.quadenix.sso.client.SsoClient;
import org.quadenix.sso.config.SsoConfig;
import org.quadenix.sso.user.SsoUser;

/**
 *
 * 类介绍 ：登陆认证过滤器
 */

public class AuthenticationFilter implements Filter {

    /**
     * Regular expression read once at init; it must match the whole request URL, without its query
     * string, for the request to skip the login check.
     */
    private String ignorePattern;

    @Override
    public void init(FilterConfig config) throws ServletException {
        // The parameter must be set, since with it absent the field stays null and
        // String.matches(null) throws NullPointerException once SSO is on.
        this.ignorePattern = config.getInitParameter("ignorePattern");
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        // 未开启单点登录时直接放行
        if (!SsoConfig.getInstance().isSsoOpen()) {
            filterChain.doFilter(request, response);
            return;
        }

        // 判断是否是需要排除的URL地址  如果是也跳过
        if (isRequestUrlExcluded(request)) {
            filterChain.doFilter(request, response);
            return;
        }

        // 从单点登录服务获取用户信息
        SsoUser loginuser = SsoClient.getSsoUser(request, response);

        // 从session中获取用户信息
        HttpSession session = request.getSession();
        // getSession() creates a session when none exists, so session is not null here; the cast
        // assumes anything stored under the key is an SsoUser.
        SsoUser user = session != null ? (SsoUser) session.getAttribute(BaseUCConstant.BASEUC_SESSION_KEY) : null;

        // 单点登录服务中有用户信息，说明已经登陆过了
        if (loginuser != null) {
            if (user != null) {
                // 判断当前用户是否切换用户
                if (!loginuser.getUserId().equals(user.getUserId())) {
                    // Different user ids mean the central login changed, so the session copy is
                    // replaced and the requested page is not served; the browser goes to ssoToUrl
                    // instead.
                    session.setAttribute(BaseUCConstant.BASEUC_SESSION_KEY, loginuser);
                    logUrl(request, response);
                    response.sendRedirect(request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath() + "/" + SsoConfig.getInstance().getSsoToUrl());
                } else {
                    filterChain.doFilter(request, response);
                }
            }
            // session中还没有用户信息，保存后跳转
            else {
                session.setAttribute(BaseUCConstant.BASEUC_SESSION_KEY, loginuser);
                logUrl(request, response);
                response.sendRedirect(request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath() + "/" + SsoConfig.getInstance().getSsoToUrl());
            }
            // Both branches end here, so a request with a central user never reaches the ticket or
            // anonymous handling below.
            return;
        }

        String ticket = request.getParameter(SsoClient.SSO_TICKET);
        // 带有ticket却取不到用户信息
        if (StringHelper.isNotEmpty(ticket)) {
            // 出错跳转
            response.sendRedirect(request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath() + "/" + SsoConfig.getInstance().getSsoToErrorUrl());
            return;
        }

        // 既不是登陆后的首次跳转 则这个进入当前系统的第一个请求
        // 则去统一认证服务器验证认证信息
        // 清空用户原用户切换为匿名用户
        if (user != null) {
            session.removeAttribute(BaseUCConstant.BASEUC_SESSION_KEY);
        }
        // 记录原请求路径，以后跳转至原请求地址使用
        String from = request.getServletPath().substring(1) + (StringHelper.isNotEmpty(request.getQueryString()) ? ("?" + request.getQueryString()) : "");
        // Servlet path without its leading slash plus any query, e.g. /order/list.do with page=2
        // becomes order/list.do?page=2, URL-encoded as UTF-8; unlike logUrl this overwrites any
        // earlier value.
        response.addCookie(new Cookie(BaseUCConstant.CONST_BASEUC_FROM, URLEncoder.encode(from, "utf-8")));
        String toUrl = request.getRequestURL().toString();
        // getRequestURL excludes the query string, so the SSO server receives only scheme, host,
        // port and path, appended unencoded after the check action; the query survives only in the
        // cookie above.
        response.sendRedirect(SsoConfig.getInstance().getSsoServer() + SsoConfig.getInstance().getSsoCheckAciton() + toUrl);
    }


    /**
     * 过滤不需要登录的URL
     *
     * @param httpRequest
     * @return
     */
    private boolean isRequestUrlExcluded(HttpServletRequest httpRequest) {
        // The query string is the client's own text, so it takes no part in the match.
        return httpRequest.getRequestURL().toString().matches(ignorePattern);
    }

    /**
     * 添加原始URL从参数
     *
     * @param httpRequest
     * @param httpResponse
     */
    private void logUrl(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws UnsupportedEncodingException {
        Cookie[] cookies = httpRequest.getCookies();
        boolean getfrom = false;
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // Only the first cookie with this name is examined; a non-empty value keeps the
                // path saved before the SSO round trip instead of the ticket callback URL.
                if (BaseUCConstant.CONST_BASEUC_FROM.equals(cookie.getName()) && cookie.getMaxAge() != 0) {
                    String from = cookie.getValue();
                    if (StringHelper.isNotEmpty(from)) {
                        getfrom = true;
                    }
                    break;
                }
            }
        }
        if (!getfrom) {
            String from = httpRequest.getServletPath().substring(1) + (StringHelper.isNotEmpty(httpRequest.getQueryString()) ? ("?" + httpRequest.getQueryString()) : "");
            // 去掉ticket参数
            if (from.indexOf(SsoClient.SSO_TICKET) > 0) {
                // Cuts from the ? or & just before the ticket name to the end, e.g.
                // index.do?a=1&cssSsoTicket=x becomes index.do?a=1; parameters after the ticket
                // are dropped too.
                from = from.substring(0, from.indexOf(SsoClient.SSO_TICKET) - 1);
            }
            httpResponse.addCookie(new Cookie(BaseUCConstant.CONST_BASEUC_FROM, URLEncoder.encode(from, "utf-8")));
        }
    }
}
