/*
 * Writes filter results as a JSON array with one object per resource. It uses the same
 * template-based base writer as the other formats, but passes a comma to separate the entries.
 */
package com.ibm.rdm.fronting.server.services.calm.internal.filter;

import org.apache.commons.lang3.StringEscapeUtils;

public class JSONFilterResultsWriter extends FilterResultsWriter
{

	public final static String ACCEPT_VALUE = "text/json";
	
	private static String entryXML = 
		"{\"rdf:resource\":\"${URL}\", \"status\":\"${STATUS}\"}";

	private static String feedXML = "[${ENTRIES}]";
	
	private static String entrySeparator = ",";
	
	public static FilterResultsWriter INSTANCE = new JSONFilterResultsWriter();
	
	private JSONFilterResultsWriter()
	{
		super(feedXML, entryXML, entrySeparator);
	}
	
	@Override
	protected String serializeEntry(String resourceUrl,
			Filter.ChangeStatus changeStatus) {
		// JSON escaping keeps quotes or backslashes in the URL from ending the string literal
		// early.
		return super.serializeEntry(StringEscapeUtils.escapeJson(resourceUrl), changeStatus);
	}
	
}
