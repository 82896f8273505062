/*
 * Defines the task-report vocabulary as Jena terms, created once on the shared m_model from
 * RRMModel. Most names sit under NS, the RRS30 namespace URL. modifiedProperty and
 * contributorProperty use RRS30.getURI() instead, and location and result use RRMType.getURI().
 * Static fields initialize in textual order and NS is computed at run time, so NS must stay above
 * every field that calls getURI().
 */
package com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

/****************************************************************
 * Constants for task reports
 * 
 * Instance variables:
 *    NS = namespace for task report resources
 * 
 */
public class RRMTaskReport extends RRMModel {
	
	/** - define namespace strings and jena models */
    public static final String NS = XmlNamespaces.RRS30.getURL();
    /**
     * Resource for the bare namespace URI, with no local name appended.
     */
    public static final Resource NAMESPACE  = m_model.createResource( NS );
    
	/** property and resource definitions in package */
    public static String getURI() { return NS; }

	/**
	 * The only resource here; every other term is a property whose URI is its namespace followed
	 * by the quoted local name.
	 */
	public static final Resource taskReport = m_model.createResource( getURI() + "taskReport" );
	public static final Property progress = m_model.createProperty( getURI(), "progress" );
	public static final Property label = m_model.createProperty( getURI(), "label" );
	public static final Property severity = m_model.createProperty( getURI(), "severity" );
	public static final Property code = m_model.createProperty( getURI(), "code" );
	public static final Property message = m_model.createProperty( getURI(), "message" );
	public static final Property percentage = m_model.createProperty( getURI(), "percentage" );
	public static final Property exception = m_model.createProperty( getURI(), "exception" );
	public static final Property exceptionTrace = m_model.createProperty( getURI(), "exceptionTrace" );
	public static final Property name = m_model.createProperty( getURI(), "name" );
	public static final Property value = m_model.createProperty( getURI(), "value" );
	public static final Property children = m_model.createProperty( getURI(), "children" );
	public static final Property unableToLock = m_model.createProperty( getURI(), "unableToLock" );
	public static final Property reqifPackageURI = m_model.createProperty( getURI(), "reqifPackageURI" );
	public static final Property preserveReqIFIdentifiers = m_model.createProperty( getURI(), "preserveReqIFIdentifiers" );
	public static final Property isMigration = m_model.createProperty( getURI(), "isMigration" );
	public static final Property dataDefinition = m_model.createProperty( getURI(), "dataDefinition" );
	public static final Property importToProject = m_model.createProperty( getURI(), "importToProject" );
	public static final Property defaultModuleForNewResources = m_model.createProperty( getURI(), "defaultModuleForNewResources" );
	public static final Property defaultFolderForNewResources = m_model.createProperty( getURI(), "defaultFolderForNewResources" );
	public static final Property previewUri = m_model.createProperty( getURI(), "previewUri" );
	public static final Property packageSize = m_model.createProperty( getURI(), "packageSize" );
	public static final Property generatedBy = m_model.createProperty( getURI(), "generatedBy" );
	/**
	 * Built exactly like RRMHistory's fields of the same names, so both pairs have the same URIs
	 * and compare equal as Jena properties.
	 */
	public static final Property modifiedProperty = m_model.createProperty( RRS30.getURI(), "modified");
	public static final Property contributorProperty = m_model.createProperty( RRS30.getURI(), "contributor");
	public static final Property reqIFPackages = m_model.createProperty( getURI(), "reqIFPackages" );
	/**
	 * Taken from RRMType's namespace rather than NS; unlike the other fields it is not final, so
	 * it is set at class load but can be reassigned.
	 */
	public static Property location = m_model.createProperty(RRMType.getURI(), "location");
	
	/**
	 * Also under RRMType's namespace, not NS.
	 */
	public static final Property result = m_model.createProperty(RRMType.getURI(), "result");
	
	public static final Property etlTask = m_model.createProperty( getURI(), "etlTask" );
	public static final Property responseFeed = m_model.createProperty( getURI(), "responseFeed" );
}
