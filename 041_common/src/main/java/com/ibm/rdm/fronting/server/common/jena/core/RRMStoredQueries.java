/*
 * Declares the stored-query vocabulary as static constants built on a private model. Identifier,
 * title and description come from the Dublin Core terms namespace; every other property and the
 * StoredQuery class join NS with a local name. m_model and NS come before the constants because
 * static fields initialise in textual order.
 */
package com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class RRMStoredQueries {
	
	private static Model m_model = ModelFactory.createDefaultModel();
	public static final String NS = XmlNamespaces.RRMStoredQueries.getURL();
	public static String getURI() { return NS; }
	
	public static final Resource NAMESPACE = m_model.createResource(NS);

	public static final Resource storedQueryClass = m_model.createResource(getURI() + "StoredQuery");
	/**
	 * These three share their URIs with same-named DCTerms properties elsewhere; title here equals
	 * RRMReviews.title, since Jena resources compare by URI.
	 */
	public static final Property identifier = m_model.createProperty(DCTerms.getURI(),"identifier");
	public static final Property title = m_model.createProperty(DCTerms.getURI(),"title");
	public static final Property description = m_model.createProperty(DCTerms.getURI(),"description");
	public static final Property hasParam = m_model.createProperty(getURI(),"hasParam");
	public static final Property isArray = m_model.createProperty(getURI(),"isArray");
	public static final Property paramType = m_model.createProperty(getURI(),"paramType");
	public static final Property hasResultProperty = m_model.createProperty(getURI(),"hasResultProperty");
	public static final Property propertyType = m_model.createProperty(getURI(),"propertyType");
	public static final Property hasQuery = m_model.createProperty(getURI(),"hasQuery");
	public static final Property queryType = m_model.createProperty(getURI(),"queryType");
	public static final Property requiresSystemParameters = m_model.createProperty(getURI(),"requiresSystemParameters");
	/**
	 * The simple* fields drop that prefix in RDF: simpleQuery is the local name query,
	 * simpleSearch is search, and so on through describe.
	 */
	public static final Property simpleQuery = m_model.createProperty(getURI(),"query");
	public static final Property simpleSearch = m_model.createProperty(getURI(),"search");
	public static final Property simpleProperties = m_model.createProperty(getURI(),"properties");
	public static final Property simpleNamespaces = m_model.createProperty(getURI(),"namespaces");
	public static final Property simpleDescribe = m_model.createProperty(getURI(),"describe");	
	public static final Property numResults = m_model.createProperty(getURI(),"numResults");
}
