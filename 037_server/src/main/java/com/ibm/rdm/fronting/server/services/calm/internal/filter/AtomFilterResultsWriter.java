/*
 * Writes filter results as an Atom feed through a private-constructor singleton. It hands its feed
 * and entry templates (with ${URL}, ${STATUS} and ${ENTRIES} placeholders) to the base writer,
 * with no separator between entries.
 */
package com.ibm.rdm.fronting.server.services.calm.internal.filter;

import com.ibm.rdm.fronting.server.common.util.XMLUtil;

public class AtomFilterResultsWriter extends FilterResultsWriter
{

	public final static String ACCEPT_VALUE = "application/atom+xml";
	
	private static String entryXML = 
			"<entry>\n" +
			"<link rel=\"via\" href=\"${URL}\"/>\n" +
			"<status>${STATUS}</status>\n" +
			"</entry>";
	
	private static String feedXML  =
	"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
	"<feed xmlns=\"http://www.w3.org/2005/Atom\">\n" +
	"${ENTRIES}" +
	"</feed>"
	;
	
	public static FilterResultsWriter INSTANCE = new AtomFilterResultsWriter();
	
	private AtomFilterResultsWriter()
	{
		super(feedXML, entryXML, null);
	}
	
	@Override
	protected String serializeEntry(String resourceUrl,
			Filter.ChangeStatus changeStatus) {
		// The URL is XML-escaped before it reaches the template, so characters such as & or <
		// cannot break the feed markup.
		return super.serializeEntry(XMLUtil.escapeStringForXML(resourceUrl), changeStatus);
	}
	
	
}
