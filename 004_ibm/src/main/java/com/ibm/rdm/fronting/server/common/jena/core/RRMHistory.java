/*
 * Holds the vocabulary for change history, paging, neighbour and project-template status data,
 * plus two helpers that configure RDF/XML writers. Every property and resource is created on the
 * shared m_model from RRMModel under RRS30.getURI(). Private string constants are joined into the
 * template-type and progress-state URIs. Each writer helper takes any Jena Model, fetches its
 * abbreviated RDF/XML writer and sets how URIs may be relativized; callers then serialize with the
 * writer they get back.
 */
package com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.Resource;

/****************************************************************
 * Constants for change history resources
 * 
 */
public class RRMHistory extends RRMModel {

	/**
	 * Declaration order fixes each constant's ordinal, so a value inserted anywhere but the end
	 * shifts the ordinals of every constant after it.
	 */
	public static enum CHANGE_EVENT {RESOURCE, ATTRIBUTE, OBJECT_TYPE, TEAM_OWNERSHIP, WRAPPED_RESOURCE, TAG, COMMENT, FOLDER, LINK, 
		ARTIFACT, RRCCONTENT, DIAGRAM, MODULE, MODULE_ARTIFACT, MODULE_STRUCTURE, MODULE_BASELINE, SOURCE_COMPONENT,
		SOURCE_CONFIGURATION, LINK_TO, LINK_FROM, REQUIREMENT};

	/** - define namespace strings and jena models */
	private static final String RDF_TYPE = "History";
	/**
	 * Private local names, used only to build the template-type and status resource URIs below.
	 */
	private static final String TEMPLATES_TYPE = "ProjectTemplates";
	private static final String STATUS_TYPE = "ProjectTemplateStatus";
	private static final String PROGESS_STATES = "progress/states#";
	private static final String STATE_INITIALIZING = "initializing";
	private static final String STATE_IN_PROGRESS = "inProgress";
	private static final String STATE_COMPLETE = "complete";
	private static final String STATE_ERROR = "error";

	public static final String TEMP_URL_PLACEHOLDER = "http://tempAboutUrlWorkaround";
	public static final String EMPTY_URL_PLACEHOLDER = "http://emptyAboutUrlWorkaround";
	public static final String EMPTY_STRING = "";


	/** property and resource definitions in package */

	public static final Property modifiedProperty = m_model.createProperty( RRS30.getURI(), "modified");
	public static final Property contributorProperty = m_model.createProperty( RRS30.getURI(), "contributor");
	public static final Property projectProperty = m_model.createProperty( RRS30.getURI(), "project");
	public static final Property artifactProperty = m_model.createProperty( RRS30.getURI(), "artifact");
	public static final Property owningContext = m_model.createProperty( RRS30.getURI(), "owningContext");
	public static final Property originatedFromProperty = m_model.createProperty( RRS30.getURI(), "originatedFrom");
	public static final Property auditIdProperty = m_model.createProperty( RRS30.getURI(), "auditID");

	public static final Property changeEntryProperty = m_model.createProperty( RRS30.getURI(), "changeEntry");

	public static final Property displayNameProperty = m_model.createProperty( RRS30.getURI(), "displayName");

	public static final Property linkSource = m_model.createProperty( RRS30.getURI(), "linkSource");
	public static final Property linkDestination = m_model.createProperty( RRS30.getURI(), "linkDestination");

	//History Property/Resource
	public static final Property changeLog = m_model.createProperty( RRS30.getURI(), "changeLog");
	public static final Property changeLogSource = m_model.createProperty( RRS30.getURI(), "changeLogSource");
	/**
	 * The Java name says changeAbout, but the URI's local name is just "about".
	 */
	public static final Property changeAbout = m_model.createProperty( RRS30.getURI(), "about");
	public static final Property changeEventProperty = m_model.createProperty( RRS30.getURI(), "changeEvent");
	public static final Property changeEventTypeProperty = m_model.createProperty( RRS30.getURI(), "changeEventType");
	public static final Property currentRevisionComponentDifferentProperty = m_model.createProperty( RRS30.getURI(), "currentRevisionComponentDifferent");
	public static final Property changesetTitleProperty = m_model.createProperty( RRS30.getURI(), "changesetTitle");
	public static final Property changesetUriProperty = m_model.createProperty( RRS30.getURI(), "changesetUri");
	public static final Property sourceUriProperty = m_model.createProperty( RRS30.getURI(), "sourceUri");
	public static final Property previousSourceUriProperty = m_model.createProperty( RRS30.getURI(), "previousSourceUri");
	public static final Property rendererUriProperty = m_model.createProperty( RRS30.getURI(), "rendererUri");
	public static final Property moduleUrlProperty = m_model.createProperty( RRS30.getURI(), "moduleUrl");
	public static final Property bindingUrlProperty = m_model.createProperty( RRS30.getURI(), "bindingUrl");
	/**
	 * The local name is "bindingLastModified", not the field's own name.
	 */
	public static final Property bindingModifiedProperty = m_model.createProperty( RRS30.getURI(), "bindingLastModified");
	public static final Property boundArtifactProperty = m_model.createProperty( RRS30.getURI(), "boundArtifact");

	public static final Property resourceProperty = m_model.createProperty( RRS30.getURI(), "resource");
	public static final Property changeSubjectProperty = m_model.createProperty( RRS30.getURI(), "changeSubject");
	public static final Property diffProperty = m_model.createProperty( RRS30.getURI(), "diff");
	public static final Property valueProperty = m_model.createProperty( RRS30.getURI(), "value");

	public static final Property previousValueProperty = m_model.createProperty( RRS30.getURI(), "previousValue");

	//common
	public static final Property nextPageProperty = m_model.createProperty( RRS30.getURI(), "nextPage");
	public static final Property previousPageProperty = m_model.createProperty( RRS30.getURI(), "previousPage");
	public static final Property firstPageProperty = m_model.createProperty( RRS30.getURI(), "firstPage");
	public static final Property lastPageProperty = m_model.createProperty( RRS30.getURI(), "lastPage");
	public static final Property changeLogsProperty = m_model.createProperty( RRS30.getURI(), "changeLogs");
	public static final Property totalResultsProperty = m_model.createProperty( RRS30.getURI(), "totalResults");

	//Neighbors
	public static final Property neighborsType = m_model.createProperty( RRS30.getURI(), "Neighbors");
	public static final Property hasNeighborProperty = m_model.createProperty( RRS30.getURI(), "hasNeighbor");
	public static final Property legacyChangeLogsProcessedProperty = m_model.createProperty( RRS30.getURI(), "legacyChangeLogsProcessed");
	public static final Property neighborsResourceVersionProperty = m_model.createProperty( RRS30.getURI(), "neighborsResourceVersion");
	public static final Property neighborsRepairVersionProperty = m_model.createProperty( RRS30.getURI(), "neighborsRepairVersion");

	/**
	 * RDF_TYPE supplies the local name, giving RRS30.getURI() + "History".
	 */
	public static final Resource historyType = m_model.createResource( RRS30.getURI() + RDF_TYPE );
	
	/**
	 * These two resources carry the same URIs as the changeLog and changeEntryProperty properties
	 * above. Jena compares nodes by URI, so each pair denotes one node used both as a class and as
	 * a property.
	 */
	public static final Resource changeLogType = m_model.createResource( RRS30.getURI() + "changeLog" );
	public static final Resource changeEntry = m_model.createResource( RRS30.getURI() + "changeEntry" );
	
	public static final Resource projectTemplatesType = m_model.createResource( RRS30.getURI() + TEMPLATES_TYPE );
	public static final Resource projectTemplateStatusType = m_model.createResource( RRS30.getURI() + STATUS_TYPE );
	/**
	 * The four states share one prefix, so each state URI is RRS30.getURI() + "progress/states#" +
	 * the state name; for example statusInProgress ends in "progress/states#inProgress".
	 */
	public static final Resource statusInitializing = m_model.createResource( RRS30.getURI() + PROGESS_STATES + STATE_INITIALIZING );
	public static final Resource statusInProgress = m_model.createResource( RRS30.getURI() + PROGESS_STATES + STATE_IN_PROGRESS );
	public static final Resource statusComplete = m_model.createResource( RRS30.getURI() + PROGESS_STATES + STATE_COMPLETE );
	public static final Resource statusError = m_model.createResource( RRS30.getURI() + PROGESS_STATES + STATE_ERROR );
	
	/**
	 * Pure string concatenation: a base of "x/templates" yields "x/templates/DUMMY_TEMPLATE". A
	 * trailing slash on the base gives a double slash, and a null argument yields
	 * "null/DUMMY_TEMPLATE" rather than an exception.
	 */
	public static String getWorkaroundUrl(String conduitProjectTemplateURL) {
		// computed from the URL passed in
		return conduitProjectTemplateURL + "/DUMMY_TEMPLATE";
	}
	
	/**
	 * Sets two properties on the model's RDF/XML-ABBREV writer and returns that same writer.
	 * relativeURIs lists the forms in which URIs may be shortened against the base, here including
	 * same-document references and host-absolute paths. allowBadURIs stops the writer from failing
	 * on malformed URIs.
	 */
	public static RDFWriter getWriter(Model theModel) {
		RDFWriter writer = theModel.getWriter("RDF/XML-ABBREV");
		writer.setProperty("relativeURIs", "same-document, absolute, relative, parent, grandparent");
		writer.setProperty("allowBadURIs", "true");
		return writer;
	}

	/**
	 * Same setup as getWriter, except that same-document and absolute are left out of
	 * relativeURIs. Only the relative, parent and grandparent forms are produced, and all other
	 * URIs are written in full.
	 */
	public static RDFWriter getUpdateWriter(Model theModel) {
		// do not include urls relative to the document
		RDFWriter writer = theModel.getWriter("RDF/XML-ABBREV");
		writer.setProperty("relativeURIs", "relative, parent, grandparent");
		writer.setProperty("allowBadURIs", "true");
		return writer;
	}
}
