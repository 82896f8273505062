/*
 * Writes filter results as an OSLC RM collection of Requirement elements, each holding the
 * resource location and its status. It goes through the shared template-based base writer with no
 * entry separator.
 */
package com.ibm.rdm.fronting.server.services.calm.internal.filter;

import com.ibm.rdm.fronting.server.common.util.XMLUtil;

import java.util.Map;

public class RDFFilterResultsWriter extends FilterResultsWriter
{

	public final static String ACCEPT_VALUE = "application/xml";
	
	private static String entryXML = 
			"<oslc_rm:Requirement><location rdf:resource=\"${URL}\"/><status>${STATUS}</status></oslc_rm:Requirement>";
	
	private static String feedXML  =
	"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
	"<oslc_rm:Collection xmlns:oslc_rm=\"http://open-services.net/xmlns/rm/1.0/\" xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" oslc_rm:totalCount=\"${COUNT}\">" +
	"${ENTRIES}" +
	"</oslc_rm:Collection>"
	;
	
	public static FilterResultsWriter INSTANCE = new RDFFilterResultsWriter();
	
	private RDFFilterResultsWriter()
	{
		super(feedXML, entryXML, null);
	}
	
	@Override
	protected String serializeEntry(String resourceUrl,
			Filter.ChangeStatus changeStatus) {
		// The URL is escaped for XML because it lands inside an rdf:resource attribute.
		return super.serializeEntry(XMLUtil.escapeStringForXML(resourceUrl), changeStatus);
	}
	
	@Override
	public String serializeResults(Map<String, Filter.ChangeStatus> resultUrls) {
		// The ${COUNT} placeholder in the feed template is filled here, after the base output is
		// built, with the map size; for example, three result URLs give totalCount="3".
		return super.serializeResults(resultUrls).replace("${COUNT}", Integer.toString(resultUrls.size()));
	}
	
}
