/*
 * A serializable bean holding a signed-in user's id, name, login name and session id. The tests
 * store it in the SSO cache under the session id.
 */
package org.quadenix.sso.user;

import java.io.Serializable;

public class SsoUser implements Serializable {
	/**
	 * A fixed version keeps instances stored by an earlier build readable after recompiling.
	 */
	private static final long serialVersionUID = 1L;
	private String userId;
	private String userName;
	private String loginName;
	private String sessionId;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
