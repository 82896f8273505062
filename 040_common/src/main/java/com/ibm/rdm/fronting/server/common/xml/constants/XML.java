/*
 * Names the built-in xml namespace and its lang attribute, plus a "*" value named as the wildcard
 * namespace.
 */
package com.ibm.rdm.fronting.server.common.xml.constants;

public interface XML {
	
	public final static String WILDCARD_NAMESPACE = "*";

	public final static String NAMESPACE = "xml";
	public final static String NAMESPACE_URI = "http://www.w3.org/XML/1998/namespace";
	
	public final static String ATTR_LANG = "lang";
}
