/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): new values of URL-valued
 * configuration properties during a server rename.
 */
package com.ibm.team.jfs.app.util.urlmapping;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import com.ibm.team.jfs.app.util.jpimapping.URIPair;

public final class ConfigPropertyUtil {

	private ConfigPropertyUtil() {
	}

	/**
	 * The value with the URL mapping applied whose source is the longest prefix of it (matching
	 * whole path segments, ignoring a trailing slash of the source); the value itself when no
	 * mapping applies.
	 *
	 * @throws URISyntaxException for a mapping or value that is no URI (callers handle it)
	 */
	public static String getNewConfigPropertyValue(List<URIPair> mappings, String currentValue) throws URISyntaxException {
		if (currentValue == null || mappings == null) {
			return currentValue;
		}
		URIPair best = null;
		String bestSource = null;
		for (URIPair mapping : mappings) {
			String source = stripSlash(mapping.sourceUri);
			if (source == null) {
				continue;
			}
			boolean applies = currentValue.equals(source)
					|| (currentValue.startsWith(source) && "/?#".indexOf(currentValue.charAt(source.length())) >= 0); //$NON-NLS-1$
			if (applies && (bestSource == null || source.length() > bestSource.length())) {
				best = mapping;
				bestSource = source;
			}
		}
		if (best == null) {
			return currentValue;
		}
		return stripSlash(best.targetUri) + currentValue.substring(bestSource.length());
	}

	/**
	 * The value the property had before the rename changed it (recorded by property name), or the
	 * current value when the rename did not change it.
	 */
	public static String getNewConfigPropertyValueForRevert(String propertyName, String currentValue,
			Map<String, URIPair> changes) {
		URIPair change = changes == null ? null : changes.get(propertyName);
		return change == null ? currentValue : change.sourceUri;
	}

	public static boolean hasConfigPropertyChanged(String currentValue, String newValue) {
		return currentValue == null ? newValue != null : !currentValue.equals(newValue);
	}

	private static String stripSlash(String uri) {
		return uri != null && uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri; //$NON-NLS-1$
	}
}
