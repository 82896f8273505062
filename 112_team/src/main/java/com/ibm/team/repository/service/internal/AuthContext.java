/*
 * Holds one thread's authentication details: an auth type, a token and secret, and an application
 * token and secret, each kept as a plain field with getter and setter. getCurrent creates an
 * instance on first use and binds it to the calling thread, so all code on that thread shares it.
 * setCurrent replaces that binding, and after setCurrent(null) the next getCurrent creates a fresh
 * instance.
 */
package com.ibm.team.repository.service.internal;

/**
 * Per-thread authentication details.
 * 
 */
public class AuthContext {
	
	private static ThreadLocal _threadLocal = new ThreadLocal();
	
	private String _authToken = null;
	private String _authSecret = null;
	private String _authType = null;
	
	private String _appToken = null;
	private String _appSecret = null;
	
	public static final String SCHEME_OAUTH1 = "oauth";
	
	public static final String SCHEME_JAUTH = "jauth";
	
	public static AuthContext getCurrent() {
		AuthContext ac = (AuthContext) _threadLocal.get();
		if (ac == null) {
			ac = new AuthContext();
			_threadLocal.set(ac);
		}
		return ac;
	}
	
	public static void setCurrent(AuthContext context) {
		_threadLocal.set(context);
	}
	
	public String getAuthType() {
		return _authType;
	}
	public String getToken() {
		return _authToken;
	}
	public String getSecret() {
		return _authSecret;
	}
	public String getAppToken() {
		return _appToken;
	}
	public String getAppSecret() {
		return _appSecret;
	}
	/**
	 * The type is stored lowercased, so "OAuth" is kept as "oauth" and then equals SCHEME_OAUTH1;
	 * null stays null.
	 */
	public void setAuthType(String authType) {
		this._authType = authType;
		
		if (_authType != null) {
			_authType = _authType.toLowerCase();
		}
	}
	public void setToken(String token) {
		this._authToken = token;
	}
	public void setSecret(String secret) {
		this._authSecret = secret;
	}
	public void setAppToken(String appToken) {
		this._appToken = appToken;
	}
	public void setAppSecret(String appSecret) {
		this._appSecret = appSecret;
	}
	
}
