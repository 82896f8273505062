/*
 * Recognises RDF/XML content types for the RDF/XML URI normaliser commands, which share one
 * instance. Only content-type matching is defined here: the inherited getMimeType reduces a header
 * value, and the result must equal the RDF/XML MIME type.
 */
package com.ibm.rdm.fronting.server.core.request.normaliser.rdfxml;

import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.core.request.normaliser.RequestDetector;

public class RdfXmlRequestDetector extends RequestDetector
{
	private static RdfXmlRequestDetector instance = new RdfXmlRequestDetector();

	public static RdfXmlRequestDetector getInstance() 
	{
		return instance;
	}
	
	protected boolean isMatchingContentType(String contentType) 
	{
    	return HttpContentTypes.RdfXml.getMimeType().equals(getMimeType(contentType));
	}
}
