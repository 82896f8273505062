/*
 * Holds the prefix, namespace URI and local names used to look up Dublin Core terms elements such
 * as title.
 */
package com.ibm.rdm.fronting.server.common.xml.constants;

public interface DC {
	public String NAMESPACE = "dcterms";
	public String NAMESPACE_URI = "http://purl.org/dc/terms/";
	public String TITLE = "title";
	public String DESCRIPTION = "description";
	public String CONTRIBUTOR = "contributor";
	public String IDENTIFIER = "identifier";
}
