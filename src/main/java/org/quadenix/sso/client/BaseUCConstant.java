/*
 * Names the session key for the logged-in user and the return-path cookie.
 */
package org.quadenix.sso.client;

public class BaseUCConstant {
    // 登陆用户 session key
    public final static String BASEUC_SESSION_KEY = "_const_baseuc_assertion_";
    public final static String CONST_BASEUC_FROM = "_const_baseuc_from_";
}
