/*
 * Provides the vocabulary for describing log records as RDF and builds models ready to hold them.
 * The no-argument initialiser delegates with a null store, and both branches of the one-argument
 * version create an in-memory model before the same four prefixes are registered, so either entry
 * point yields an identical configuration. The constants, covering log and event classes, event
 * fields, indexing settings and binding name and value pairs, are minted once from a private
 * model.
 */
package com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class RRMLogging {
	// Initialize the model with prefix mappings - is this the best place?
	public static Model initialiseRRMLoggingModel(){
		// Passing null selects the first branch; the result matches what any non-null argument
		// would give.
		return initialiseRRMLoggingModel(null);
	}
	
	// Initialize the model with prefix mappings - is this the best place?
	public static Model initialiseRRMLoggingModel(String tdbStore){
		Model rrmModel;
		if(tdbStore == null){
			rrmModel = ModelFactory.createDefaultModel();
		}
		else{
			// tdbStore is not used yet; an in-memory model is created as well
			rrmModel = ModelFactory.createDefaultModel();
		}
		
		PrefixMapping RRMPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.RRMBase.getPrefix(), XmlNamespaces.RRMBase.getURL());
		PrefixMapping RRMLoggingPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.RRMLogging.getPrefix(), XmlNamespaces.RRMLogging.getURL());
		PrefixMapping JFSPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Jfs.getPrefix(), XmlNamespaces.Jfs.getURL());
		// The Dc prefix name maps to the URI from Jena's own DCTerms vocabulary class, not from
		// XmlNamespaces.
		PrefixMapping DCTermsPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Dc.getPrefix(), DCTerms.getURI());
		
		rrmModel.setNsPrefixes(DCTermsPrefixMapping);	
		rrmModel.setNsPrefixes(RRMPrefixMapping);	
		rrmModel.setNsPrefixes(RRMLoggingPrefixMapping);
		rrmModel.setNsPrefixes(JFSPrefixMapping);	

		return rrmModel;
	}
	
	/**
	 * Must precede every constant below; static initialisers run in textual order.
	 */
	private static Model m_model = ModelFactory.createDefaultModel();
		
	public static final String NS = XmlNamespaces.RRMLogging.getURL();
	public static String getURI() { return NS; }
		
	public static final Resource NAMESPACE = m_model.createResource( NS );
	/**
	 * Class URIs are NS plus the local name, so LogInfo becomes NS followed directly by LogInfo.
	 */
	public static final Resource logInfoClass = m_model.createResource( getURI() + "LogInfo");
	public static final Resource logEventClass = m_model.createResource( getURI() + "LogEvent");
	public static final Resource logIndexRequest = m_model.createResource( getURI() + "LogIndexRequest");
	public static final Property log = m_model.createProperty( getURI(), "log" );
	public static final Property hasEvent = m_model.createProperty( getURI(), "hasEvent" );
	public static final Property logger = m_model.createProperty( getURI(), "logger" );
	public static final Property timestamp = m_model.createProperty( getURI(), "timestamp" );
	public static final Property dateTime = m_model.createProperty( getURI(), "dateTime" );
	public static final Property level = m_model.createProperty( getURI(), "level" );
	public static final Property thread = m_model.createProperty( getURI(), "thread" );
	public static final Property ndc = m_model.createProperty( getURI(), "ndc" );
	public static final Property message = m_model.createProperty( getURI(), "message" );
	public static final Property throwable = m_model.createProperty( getURI(), "throwable" );
	public static final Property sequence = m_model.createProperty( getURI(), "sequence" );
	public static final Property associatedResource = m_model.createProperty( getURI(), "associatedResource" );
	public static final Property rdflogFragment = m_model.createProperty( getURI(), "rdflogFragment" );
	public static final Property eventCount = m_model.createProperty( getURI(), "eventCount" );
	public static final Property logToIndex = m_model.createProperty( getURI(), "logToIndex" );
	public static final Property logEventBufferSize = m_model.createProperty( getURI(), "logEventBufferSize" );
	public static final Property logIndexQueryEndpoint = m_model.createProperty( getURI(), "logIndexQueryEndpoint" );
	/**
	 * Like every property here, the binding properties resolve to NS followed by their exact
	 * local-name strings, so renaming a field leaves its URI unchanged while editing a string
	 * changes it.
	 */
	public static final Property hasBinding = m_model.createProperty( getURI(), "hasBinding" );
	public static final Property bindingName = m_model.createProperty( getURI(), "bindingName" );
	public static final Property bindingValue = m_model.createProperty( getURI(), "bindingValue" );
}
