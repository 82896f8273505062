/*
 * Stand-in for com.ibm.team.repository.provision.AuthHelper of the team server platform, which
 * can't be had: the container side of signing in and out. Cookies are marked secure when the
 * system property "com.ibm.team.repository.provision.secureCookies" is true; logging out ends the
 * session and the container's login, expires the session and single sign-on cookies and sends the
 * client to the page given.
 */
package com.ibm.team.repository.provision;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public final class AuthHelper {

	public static final String SECURE_COOKIES_PROPERTY = "com.ibm.team.repository.provision.secureCookies"; //$NON-NLS-1$

	/** The cookies of a login that logging out expires. */
	private static final String[] LOGIN_COOKIES = { "JSESSIONID", "JSESSIONIDSSO", "LtpaToken", "LtpaToken2", "jazz_identity" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

	private AuthHelper() {
	}

	public static boolean shouldUseSecureModeForCookies() {
		return Boolean.getBoolean(SECURE_COOKIES_PROPERTY);
	}

	/**
	 * Logs the request's user out and answers: a redirect to redirectUri when it is given, else
	 * 200. With delegated authentication or OpenID Connect the login is held by another server, so
	 * only this application's session and cookies are ended.
	 */
	public static void handleLogoutResponse(HttpServletRequest request, HttpServletResponse response, String serverInfo, String redirectUri,
			boolean delegatedAuthentication, boolean oidc) throws ServletException, IOException {
		HttpSession session = request.getSession(false);
		if (session != null) {
			session.invalidate();
		}
		if (!delegatedAuthentication && !oidc && request.getRemoteUser() != null) {
			request.logout();
		}
		String path = request.getContextPath() == null || request.getContextPath().length() == 0 ? "/" : request.getContextPath(); //$NON-NLS-1$
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				for (String name : LOGIN_COOKIES) {
					if (name.equals(cookie.getName())) {
						Cookie expired = new Cookie(cookie.getName(), ""); //$NON-NLS-1$
						expired.setMaxAge(0);
						expired.setPath(path);
						expired.setSecure(shouldUseSecureModeForCookies());
						response.addCookie(expired);
					}
				}
			}
		}
		response.setHeader("Cache-Control", "no-store"); //$NON-NLS-1$ //$NON-NLS-2$
		if (redirectUri != null) {
			response.sendRedirect(redirectUri);
		} else {
			response.setStatus(HttpServletResponse.SC_OK);
		}
	}
}
