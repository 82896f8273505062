/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): checks that the Jazz Team
 * Server an application works with has a version in the range the application supports. Ranges
 * are written as "[low,high)" (brackets include, parentheses exclude the bound) or as one version
 * meaning "this or later"; versions compare segment by segment, numerically where both are numbers.
 * Setting the system property "com.ibm.team.jfs.app.disableJtsVersionCheck" to true turns the
 * server lookup off.
 */
package com.ibm.team.jfs.app.servlet.util;

import com.ibm.team.jfs.app.http.client.HostHttp;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class JtsVersionCheck {

	private static final Log logger = LogFactory.getLog(JtsVersionCheck.class);

	/** How long a looked-up server version is kept before it is asked for again. */
	private static final long CACHE_MILLIS = 5 * 60 * 1000L;

	private static final Map<String, Object[]> versions = new ConcurrentHashMap<String, Object[]>();

	private JtsVersionCheck() {
	}

	/**
	 * Looks the server's version up in its discovery document (the first element named "version"),
	 * then checks it as checkValidJtsVersion does. Returns null when the check passes, is turned
	 * off, or can't be made (no server configured, or no version found); else the error message.
	 */
	public static String fetchAndCheckValidJtsVersion(String serverUrl, String discoveryUrl, String versionRange,
			String builtOn) {
		if (Boolean.getBoolean("com.ibm.team.jfs.app.disableJtsVersionCheck") || serverUrl == null) {
			return null;
		}
		String url = discoveryUrl != null ? discoveryUrl : serverUrl + "/rootservices";
		String version = lookUpVersion(url);
		if (version == null) {
			return null;
		}
		return checkValidJtsVersion(version, versionRange, builtOn);
	}

	/** Null when the version is in the range; else the error message. */
	public static String checkValidJtsVersion(String jtsVersion, String versionRange, String builtOn) {
		if (isInRange(jtsVersion, versionRange)) {
			return null;
		}
		return "The Jazz Team Server version " + jtsVersion + " is not supported by this application (build "
				+ builtOn + "); the supported versions are " + versionRange + ".";
	}

	static boolean isInRange(String version, String range) {
		range = range.trim();
		if (range.length() == 0) {
			return true;
		}
		char open = range.charAt(0);
		if (open != '[' && open != '(') {
			return compare(version, range) >= 0;
		}
		char close = range.charAt(range.length() - 1);
		String[] bounds = range.substring(1, range.length() - 1).split(",", -1);
		String low = bounds[0].trim();
		String high = bounds.length > 1 ? bounds[1].trim() : "";
		if (low.length() > 0) {
			int c = compare(version, low);
			if (c < 0 || (c == 0 && open == '(')) {
				return false;
			}
		}
		if (high.length() > 0) {
			int c = compare(version, high);
			if (c > 0 || (c == 0 && close == ')')) {
				return false;
			}
		}
		return true;
	}

	/** Compares dotted versions; missing segments count as 0. */
	static int compare(String a, String b) {
		String[] as = a.trim().split("\\.");
		String[] bs = b.trim().split("\\.");
		for (int i = 0; i < Math.max(as.length, bs.length); i++) {
			String x = i < as.length ? as[i] : "0";
			String y = i < bs.length ? bs[i] : "0";
			int c;
			if (x.matches("\\d+") && y.matches("\\d+")) {
				c = Long.compare(Long.parseLong(x), Long.parseLong(y));
			} else {
				c = x.compareTo(y);
			}
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private static String lookUpVersion(String url) {
		Object[] cached = versions.get(url);
		if (cached != null && System.currentTimeMillis() - (Long) cached[0] < CACHE_MILLIS) {
			return (String) cached[1];
		}
		String version = null;
		try {
			HostHttp.Result result = HostHttp.get(url, "application/rdf+xml, application/xml");
			if (result.status == 200) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(result.body));
				NodeList nodes = document.getElementsByTagNameNS("*", "version");
				if (nodes.getLength() > 0) {
					version = ((Element) nodes.item(0)).getTextContent().trim();
					if (version.length() == 0) {
						version = null;
					}
				}
			}
		} catch (Exception e) {
			logger.debug("The server version could not be read from " + url, e);
		}
		versions.put(url, new Object[] { System.currentTimeMillis(), version });
		return version;
	}
}
