/*
 * Answers server description queries from two string configuration properties, read through the
 * inherited getStringConfigProperty, and applies fallbacks when they are unset.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.jfs.app.http.util.UriUtil;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IBaseServerDescriptionService;

public class BaseServerDescriptionService extends AbstractService implements IBaseServerDescriptionService {
	
	static final String PUBLIC_URI_ROOT = "server.webapp.url"; //$NON-NLS-1$
	static final String AUTH_REALM_NAME = "auth.realm.name"; //$NON-NLS-1$

	@Override
	protected void activate() {
		super.activate();
	}
	
	/**
	 * A missing or empty realm name falls back to "Jazz", so callers always get a non-empty name.
	 */
	public String getAuthRealmName() {
		String authRealmName = getStringConfigProperty(AUTH_REALM_NAME);
		if (authRealmName == null || authRealmName.equals(""))  //$NON-NLS-1$
			authRealmName = "Jazz"; //$NON-NLS-1$
		return authRealmName;
	}

	/**
	 * The value goes through trimTrailingSlash first; if the result is null or empty, null is
	 * returned instead of an empty string.
	 */
	public String getPublicUriRoot() {
		// Public server URI root.
		String uriRoot = getStringConfigProperty(PUBLIC_URI_ROOT); 

		// strip trailing slash
		uriRoot = UriUtil.trimTrailingSlash(uriRoot);
		
		if (uriRoot == null || uriRoot.length() == 0)
			return null;
		return uriRoot;
	}
	
}
