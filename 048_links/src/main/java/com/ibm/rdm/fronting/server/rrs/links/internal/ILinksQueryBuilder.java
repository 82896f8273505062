package com.ibm.rdm.fronting.server.rrs.links.internal;

/**
 * Build the sparql query to retrieve outgoing or incoming links of where a resource 
 * with the given url is the source or destination, respectively.
 */
public interface ILinksQueryBuilder {

	/**
	 * Get the sparql query string for finding out the links according to the known values.
	 *
	 * @param serviceUrl URL of RRS Links service the resource for which link are to be retrieved belongs to
	 * @param subjectUrl The URL for the subject resource of the link.
	 * @param objectUrl The URL for the object resource of the links.
	 * @param attrDefUrl The link type of the links. May be <code>null</code>. 
	 * @param isIncoming Set to <code>true</code> if the specified resource identified by subject or object is to be the object (incoming) 
	 * otherwise set to <code>false</code> if the specified resource is to be the subject (outgoing) for the links for which the query will match.
	 * @return The query to be used
	 */
	String buildQuery(String serviceUrl, String subjectUrl, String objectUrl, String attrDefUrl, boolean isIncoming);

	
}
