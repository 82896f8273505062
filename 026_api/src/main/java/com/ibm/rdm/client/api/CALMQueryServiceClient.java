/*
 * Posts a plain-text query to the repository's calmquery endpoint and parses the XML reply into
 * ClientLink objects with a SAX handler. The query, the filter and the resource list each become
 * an optional key=value part of the body. Encoding, transport and parse errors are printed, not
 * thrown. The method returns null when no response stream arrives, and otherwise whatever links
 * the handler collected.
 */
package com.ibm.rdm.client.api;

import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.fronting.server.common.link.SAXCALMLinksHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;

import org.xml.sax.SAXException;

public class CALMQueryServiceClient extends BaseServiceClient 
{
	
	public static List<ClientLink> doCALMQuery(String queryId, String filterId, List<String>resourceUrls, IRequirementsRepository currentRepository, RestMethodObject restMethodObject) 
	{
		List<ClientLink> parsedlinks = null;
				
		String queryUrl = currentRepository.getUrlString() + "calmquery"; //$NON-NLS-1$
		RRCRestClient client = new RRCRestClient();
		
		// Starts from an empty map, which applyHeaders fills from restMethodObject.
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		applyHeaders(restMethodObject, requestHeaderAttributes);
		
		// The parts are joined like form data, with "&" only after an earlier part and no value
		// encoding. For example, queryId "q1", a null filterId and resource URLs [a, b] give
		// "query=q1&resources=a,b". An empty list gives "resources=" with nothing after it.
		StringBuffer queryString = new StringBuffer("");
		if (queryId != null){
			queryString.append("query="+queryId);
		}
		if (filterId != null){
			if (queryString.length() > 0){
				queryString.append("&");
				}
			queryString.append("filter="+filterId);
		}
		if (resourceUrls != null){
			if (queryString.length() > 0){
				queryString.append("&");
				}
			queryString.append("resources=");
		for(int i=0; i<resourceUrls.size(); i++) {
			if(i>0)
				queryString.append(","); //$NON-NLS-1$
			queryString.append(resourceUrls.get(i));
		}
		}
		
		InputStream content = null;
		try {
			// If UTF-8 encoding failed, content would stay null and the POST would send no body.
			content = new ByteArrayInputStream(queryString.toString().getBytes("UTF-8"));  //$NON-NLS-1$
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			
		}
		
		RestResponse restResponse = null;
		try 
		{

			restResponse = client.performPost(currentRepository, queryUrl, content, HttpContentTypes.TextPlain.getMimeType(), requestHeaderAttributes);
		
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		updateRestMethodObjectWithResponse(restMethodObject, restResponse);
		
		// Parsing is skipped when the POST failed or returned no stream, and parsedlinks then
		// stays null.
		if(restResponse != null && restResponse.getStream() != null ) 
		{
	
			SAXParser saxParser = SAXParserUtil.getDocumentBuilder();
			InputStream linkStream = restResponse.getStream();
			SAXCALMLinksHandler linksHandler = new SAXCALMLinksHandler();
			try {
				 saxParser.parse(linkStream, linksHandler);
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// After a parse error this still returns the links the handler collected before the
			// failure.
			parsedlinks = linksHandler.getParsedLinks();

		}
		return parsedlinks;
	}
	

}
