/*
 * Supplies the RDF vocabulary for alternate-ID and mapping data as Jena terms. Each resource and
 * property is created once, at class load, on the shared m_model inherited from RRMModel. Every
 * term except component takes its URI from NS, the RRS30 namespace URL, followed by a local name.
 * Static fields initialize in textual order, and NS is computed at run time rather than being a
 * compile-time constant. NS must therefore stay declared above every field that calls getURI(), or
 * those fields would read NS as null.
 */
package com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

/****************************************************************
 * Qualifier definitions for rdm namespace
 * 
 */
public class RRMAlternateID extends RRMModel {  

	/** - define namespace strings and jena models */
    public static final String NS = XmlNamespaces.RRS30.getURL();
    /**
     * Resource whose URI is the bare namespace, with no local name appended.
     */
    public static final Resource NAMESPACE  = m_model.createResource( NS );
    public static final String EMPTY_TYPE_PLACEHOLDER = "EMPTY_TYPE_PLACEHOLDER";
    
    /** property and resource definitions in package */
    public static String getURI() { return NS; }

	/**
	 * createResource takes one URI, so the local name is concatenated straight onto NS, just as
	 * createProperty(NS, name) joins the two parts for the properties below.
	 */
	public static final Resource idMappingClass = m_model.createResource( getURI() + "idMapping" );
	public static final Resource projectMappingClass = m_model.createResource( getURI() + "projectMapping" );
	public static final Property mapping = m_model.createProperty( getURI(), "mapping" );

	public static final Property resource = m_model.createProperty( getURI(), "resource" );
	public static final Property previousRevisionResource = m_model.createProperty( getURI(), "previousRevisionResource" );
	public static final Property previousRevision = m_model.createProperty( getURI(), "previousRevision" );
	public static final Property associatedContext = m_model.createProperty( getURI(), "associatedContext" );
	public static final Property associatedType = m_model.createProperty( getURI(), "associatedType" );
	public static final Property wrapperArtifactId = m_model.createProperty( getURI(), "wrapperArtifactId" );
	public static final Property project = m_model.createProperty( getURI(), "project");
	/**
	 * The only term outside NS: it uses a fixed configuration namespace followed by "component".
	 */
	public static final Property component = m_model.createProperty( "http://open-services.net/ns/config#","component");
	public static final Property simplifiedAttribute = m_model.createProperty( getURI(), "simplifiedAttribute" );
	public static final Property hasOriginalXhtmlValue = m_model.createProperty( getURI(), "hasOriginalXhtmlValue" );
	
	public static final Property originalDataType = m_model.createProperty( getURI(), "originalDataType" );
	public static final Property originalAttDefType = m_model.createProperty( getURI(), "originalAttDefType" );
	public static final Property originalDataTypeReference = m_model.createProperty( getURI(), "originalDataTypeReference" );
	public static final Property originalContentType = m_model.createProperty( getURI(), "originalContentType" );
	public static final Property originalStringMaxLength = m_model.createProperty( getURI(), "originalStringMaxLength" );

	/**
	 * Java name and RDF local name differ: the URI ends in "preferredInstance", not
	 * "preferredInstanceIndicator".
	 */
	public static final Property preferredInstanceIndicator = m_model.createProperty( getURI(), "preferredInstance" );

	public static final Property masterAttribute = m_model.createProperty( getURI(), "masterAttribute" );
}
