/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): the mode the application
 * runs in, taken from system properties when the application starts:
 * "com.ibm.team.jfs.app.mode" (or "com.ibm.team.jfs.app.mode.<application>") = "transition" for an
 * application that also hosts framework application services, "com.ibm.team.jfs.oidc.enabled" and
 * "com.ibm.team.jfs.delegatedAuthentication" (true/false).
 */
package com.ibm.team.jfs.app;

public final class AppModeUtil {

	public static final String MODE_PROPERTY = "com.ibm.team.jfs.app.mode"; //$NON-NLS-1$
	public static final String TRANSITION_MODE = "transition"; //$NON-NLS-1$
	public static final String OIDC_PROPERTY = "com.ibm.team.jfs.oidc.enabled"; //$NON-NLS-1$
	public static final String DELEGATED_AUTHENTICATION_PROPERTY = "com.ibm.team.jfs.delegatedAuthentication"; //$NON-NLS-1$

	private static volatile String mode;

	private AppModeUtil() {
	}

	/** Reads the mode of the named application. */
	public static void initializeAppMode(String applicationName) {
		String value = System.getProperty(MODE_PROPERTY + '.' + applicationName);
		if (value == null) {
			value = System.getProperty(MODE_PROPERTY);
		}
		mode = value == null ? "" : value.trim(); //$NON-NLS-1$
	}

	public static boolean isTransitionModeApplication() {
		return TRANSITION_MODE.equalsIgnoreCase(mode);
	}

	public static boolean isOidcEnabled() {
		return Boolean.getBoolean(OIDC_PROPERTY);
	}

	public static boolean useDelegatedAuthentication() {
		return Boolean.getBoolean(DELEGATED_AUTHENTICATION_PROPERTY);
	}
}
