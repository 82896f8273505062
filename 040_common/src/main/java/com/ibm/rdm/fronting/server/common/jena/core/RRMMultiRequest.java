/*
 * Defines the vocabulary for multi-request and multi-response resources: HTTP method, headers,
 * status, reason phrase, version and response content. initialiseRRMModel returns a new model per
 * call carrying the RRMBase and RRMMultiRequest prefixes, and the constants are minted once from a
 * private model at class load.
 */
package com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class RRMMultiRequest {
	// Initialize the model with prefix mappings - is this the best place?
	public static Model initialiseRRMModel(){
		Model rrmModel = ModelFactory.createDefaultModel();
		// Registering RRMBase too lets output abbreviate RRMBase URIs as well as multi-request
		// ones.
		PrefixMapping RRMPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.RRMBase.getPrefix(), XmlNamespaces.RRMBase.getURL());
		PrefixMapping MultiRequestPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.RRMMultiRequest.getPrefix(), XmlNamespaces.RRMMultiRequest.getURL());
		
		rrmModel.setNsPrefixes(RRMPrefixMapping);	
		rrmModel.setNsPrefixes(MultiRequestPrefixMapping);	

		return rrmModel;
	}
	
	private static Model m_model = ModelFactory.createDefaultModel();
		
	public static final String NS = XmlNamespaces.RRMMultiRequest.getURL();
	public static String getURI() { return NS; }
		
	public static final Resource NAMESPACE = m_model.createResource( NS );
	public static final Resource multiRequestClass = m_model.createResource( getURI() + "MultiRequest");
	public static final Resource multiResponseClass = m_model.createResource( getURI() + "MultiResponse");
	public static final Property httpHeader = m_model.createProperty( getURI(), "httpHeader" );
	/**
	 * The field is spelt httpHeadeName but its local name is httpHeaderName, so the URI carries
	 * the full spelling.
	 */
	public static final Property httpHeadeName = m_model.createProperty( getURI(), "httpHeaderName" );
	public static final Property httpHeaderValue = m_model.createProperty( getURI(), "httpHeaderValue" );
	public static final Property httpMethod = m_model.createProperty( getURI(), "httpMethod" );
	/**
	 * Like every term here, the URI is NS plus the local name; statusCode becomes NS followed
	 * directly by statusCode.
	 */
	public static final Property statusCode = m_model.createProperty( getURI(), "statusCode" );
	public static final Property reasonPhrase = m_model.createProperty( getURI(), "reasonPhrase" );
	public static final Property httpVersion = m_model.createProperty( getURI(), "httpVersion" );
	public static final Property responseContent = m_model.createProperty( getURI(), "responseContent" );
}
