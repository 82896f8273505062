/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): makes text safe to place in
 * XML content and in attribute values written between double or single quotes.
 */
package com.ibm.team.jfs.app.xml.util;

public class XmlUtil {

	private XmlUtil() {
	}

	/**
	 * Replaces the five XML special characters by their entities; for example
	 * {@code a<b & "c"} gives {@code a&lt;b &amp; &quot;c&quot;}. A null text stays null.
	 */
	public static String xmlSafe(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;"); //$NON-NLS-1$
				break;
			case '<':
				sb.append("&lt;"); //$NON-NLS-1$
				break;
			case '>':
				sb.append("&gt;"); //$NON-NLS-1$
				break;
			case '"':
				sb.append("&quot;"); //$NON-NLS-1$
				break;
			case '\'':
				sb.append("&apos;"); //$NON-NLS-1$
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
