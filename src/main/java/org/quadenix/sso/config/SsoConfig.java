/*
 * Reads single sign-on settings from slw-sso.properties and hands them out through one shared
 * instance. The properties are loaded once, when the class is initialised. The constructor then
 * copies each key into a field, so the getters only return values captured at construction. The
 * timeout defaults to 3600, the protocol to "memcached" and both flags to false.
 */
package org.quadenix.sso.config;

import java.util.Properties;

import org.quadenix.common.helper.PropsHelper;

/**
* Title: SsoConfig.java
* Desc:SSO配置文件读取工具类
*/

public class SsoConfig {
	/**
	 * Loaded during class initialisation, before any getInstance call can run the constructor that
	 * reads it.
	 */
	private static final Properties SSO_Props = PropsHelper.loadProps("slw-sso.properties");
	private static SsoConfig instance;
	
	private Integer ssoTimeout =null;
	private String ssoName = null;
	private String ssoToUrl = null;
	private String ssoToErrorUrl = null;
	private String ssoServer = null;
	private String ssoCheckAciton = null;
	private String ssoProtocol = null;
	private boolean ssoOpen = false;
	
	private String ssoQuitUrl = null;
	private boolean ssoInternet = false;
	
	private String ssoInsideServer = null;
	
	private String dictBaseUrl = null;
	
	/**
	 * 单例实例化
	 * @return SsoConfig
	 */
	public static synchronized SsoConfig getInstance()
	{
		// The method is synchronized, so concurrent first calls still create just one instance.
		if (instance == null)
			instance = new SsoConfig();
		return instance;
	}
	
	/**
	 * Because the constructor is protected, subclasses and same-package code can build further
	 * instances, each reading the same loaded properties again.
	 */
	protected SsoConfig()
	{
		// The third argument to each PropsHelper call is the fallback used for that key.
		ssoTimeout = PropsHelper.getInteger(SSO_Props,"sso.timeout",3600);
		ssoName = PropsHelper.getString(SSO_Props, "sso.name", "");
		ssoToUrl = PropsHelper.getString(SSO_Props, "sso.toUrl", "");
		ssoToErrorUrl = PropsHelper.getString(SSO_Props, "sso.toErrorUrl", "");
		ssoServer = PropsHelper.getString(SSO_Props, "sso.server", "");
		ssoProtocol=PropsHelper.getString(SSO_Props, "sso.protocol","memcached");
		// The key is read under the exact spelling "sso.checkAciton", so the properties file must
		// use it as well.
		ssoCheckAciton = PropsHelper.getString(SSO_Props, "sso.checkAciton", "");
		ssoOpen = PropsHelper.getBoolean(SSO_Props, "sso.open", false);
		
		ssoQuitUrl = PropsHelper.getString(SSO_Props, "sso.quitUrl", "");
		ssoInternet = PropsHelper.getBoolean(SSO_Props, "sso.internet", false);
		
		ssoInsideServer = PropsHelper.getString(SSO_Props, "sso.insideServer", "");
		
		dictBaseUrl = PropsHelper.getString(SSO_Props, "dict.baseUrl", "");
	}

	public Integer getSsoTimeout() {
		return ssoTimeout;
	}

	public String getSsoToUrl(){
		return ssoToUrl;
	}
	
	public String getSsoToErrorUrl(){
		return ssoToErrorUrl;
	}
	
	public String getSsoServer() {
		return ssoServer;
	}

	public String getSsoCheckAciton() {
		return ssoCheckAciton;
	}
	public String getSsoProtocol() {
		return ssoProtocol;
	}
	public boolean isSsoOpen() {
		return ssoOpen;
	}

	public String getSsoName() {
		return ssoName;
	}

	/**
	 * Returns the value read from the key "sso.quitUrl".
	 */
	public String getQuitUrl() {
		return ssoQuitUrl;
	}
	
	public boolean isInternet(){
		return ssoInternet;
	}
	
	/**
	 * 内网地址
	 */
	public String getInsideSsoServer() {
		return ssoInsideServer;
	}
	
	/**
	 * 获取数据字典地址
	 */
	public String getDictBaseUrl() {
		return dictBaseUrl;
	}
}
