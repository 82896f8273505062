/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): request helpers.
 */
package com.ibm.team.jfs.app.servlet.util;

import javax.servlet.http.HttpServletRequest;

public final class ServletRequestUtil {

	private ServletRequestUtil() {
	}

	/**
	 * Whether the request's Accept header accepts the media type (exactly, as type/* or as * /*,
	 * with a quality above 0).
	 * @param defaultAccept the Accept header to assume when the request has none; null accepts all
	 */
	public static boolean isMimeTypeAcceptable(HttpServletRequest request, String mimeType, String defaultAccept) {
		String accept = request.getHeader("Accept"); //$NON-NLS-1$
		if (accept == null || accept.trim().length() == 0) {
			accept = defaultAccept;
		}
		if (accept == null) {
			return true;
		}
		String wanted = mimeType.toLowerCase();
		String wantedType = wanted.indexOf('/') < 0 ? wanted : wanted.substring(0, wanted.indexOf('/'));
		for (String range : accept.split(",")) { //$NON-NLS-1$
			String[] parts = range.split(";"); //$NON-NLS-1$
			String type = parts[0].trim().toLowerCase();
			double quality = 1;
			for (int i = 1; i < parts.length; i++) {
				String parameter = parts[i].trim();
				if (parameter.startsWith("q=")) { //$NON-NLS-1$
					try {
						quality = Double.parseDouble(parameter.substring(2));
					} catch (NumberFormatException e) {
						quality = 0;
					}
				}
			}
			if (quality > 0 && (type.equals(wanted) || type.equals("*/*") || type.equals(wantedType + "/*"))) { //$NON-NLS-1$ //$NON-NLS-2$
				return true;
			}
		}
		return false;
	}
}
