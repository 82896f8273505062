/*
 * Defines the RDF vocabulary for change history: Property and Resource constants built in the
 * m_model inherited from RRMModel, mostly under the URI that RRS30.getURI() returns, plus two
 * helpers that configure RDF/XML-ABBREV writers. Each constant is a static final that is set once
 * when the class initialises. Because RRMHistory extends RRMModel, Java initialises RRMModel
 * first, so m_model already exists when these initialisers run. Callers use the constants to build
 * or read models, and choose getWriter or getUpdateWriter depending on which relative URI forms
 * the output may contain.
 */
package com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.Resource;

public class RRMHistory extends RRMModel {

    /**
     * Local name appended to RRS30.getURI() to form the historyType URI.
     */
    private final static String RDF_TYPE = "History";
    private final static String TEMPLATES_TYPE = "ProjectTemplates";
    private final static String STATUS_TYPE = "ProjectTemplateStatus";
    /**
     * Path segment placed between the namespace and a state name; with STATE_COMPLETE,
     * statusComplete becomes RRS30.getURI() + "progress/states#complete".
     */
    private final static String PROGESS_STATES = "progress/states#";
    private final static String STATE_INITIALIZING = "initializing";
    private final static String STATE_IN_PROGRESS = "inProgress";
    private final static String STATE_COMPLETE = "complete";
    private final static String STATE_ERROR = "error";
    
    /**
     * ordinal() follows declaration order, so inserting or reordering constants shifts the ordinal
     * of every constant after the change.
     */
    public static enum CHANGE_EVENT {
        RESOURCE,
        ATTRIBUTE,
        OBJECT_TYPE,
        WRAPPED_RESOURCE,
        TAG,
        COMMENT,
        FOLDER,
        LINK,
        ARTIFACT,
        RRCCONTENT,
        LINK_TO,
        LINK_FROM,
        REQUIREMENT
    }
    public final static String TEMP_URL_PLACEHOLDER = "http://tempAboutUrlWorkaround";
    /**
     * Same text as RRMModel.EMPTY_URL_PLACEHOLDER; this declaration hides the inherited field, so
     * the two names resolve to separate constants that hold equal values.
     */
    public final static String EMPTY_URL_PLACEHOLDER = "http://emptyAboutUrlWorkaround";
    public final static String EMPTY_STRING = "";

    /**
     * createProperty(namespace, localName) joins the two strings into one URI and returns a
     * Property for use in statements; it adds no statement to m_model.
     */
    public final static Property modifiedProperty = m_model.createProperty(RRS30.getURI(), "modified");
    public final static Property contributorProperty = m_model.createProperty(RRS30.getURI(), "contributor");
    public final static Property projectProperty = m_model.createProperty(RRS30.getURI(), "project");
    public final static Property artifactProperty = m_model.createProperty(RRS30.getURI(), "artifact");
    public final static Property owningContext = m_model.createProperty(RRS30.getURI(), "owningContext");
    public final static Property originatedFromProperty = m_model.createProperty(RRS30.getURI(), "originatedFrom");
    public final static Property auditIdProperty = m_model.createProperty(RRS30.getURI(), "auditID");
    public final static Property changeEntryProperty = m_model.createProperty(RRS30.getURI(), "changeEntry");
    public final static Property displayNameProperty = m_model.createProperty(RRS30.getURI(), "displayName");
    
    /**
     * changeLog is a Property, while changeLogType below is a Resource built from the same local
     * name, so both have one URI string.
     */
    public final static Property changeLog = m_model.createProperty(RRS30.getURI(), "changeLog");
    public final static Property changeAbout = m_model.createProperty(RRS30.getURI(), "about");
    public final static Property changeEventProperty = m_model.createProperty(RRS30.getURI(), "changeEvent");
    public final static Property changeEventTypeProperty = m_model.createProperty(RRS30.getURI(), "changeEventType");
    public final static Property sourceUriProperty = m_model.createProperty(RRS30.getURI(), "sourceUri");
    public final static Property previousSourceUriProperty = m_model.createProperty(RRS30.getURI(), "previousSourceUri");
    public final static Property rendererUriProperty = m_model.createProperty(RRS30.getURI(), "rendererUri");
    public final static Property resourceProperty = m_model.createProperty(RRS30.getURI(), "resource");
    public final static Property changeSubjectProperty = m_model.createProperty(RRS30.getURI(), "changeSubject");
    public final static Property diffProperty = m_model.createProperty(RRS30.getURI(), "diff");
    public final static Property valueProperty = m_model.createProperty(RRS30.getURI(), "value");
    public final static Property previousValueProperty = m_model.createProperty(RRS30.getURI(), "previousValue");
    
    public final static Property nextPageProperty = m_model.createProperty(RRS30.getURI(), "nextPage");
    public final static Property previousPageProperty = m_model.createProperty(RRS30.getURI(), "previousPage");
    public final static Property firstPageProperty = m_model.createProperty(RRS30.getURI(), "firstPage");
    public final static Property lastPageProperty = m_model.createProperty(RRS30.getURI(), "lastPage");
    
    public final static Property hasChangeLogsProperty = m_model.createProperty(RRS30.getURI(), "changeLogs");
    public final static Property hasChangeEventsProperty = m_model.createProperty(RRS30.getURI(), "changeEvents");
    public final static Property hasChangeEventTypesProperty = m_model.createProperty(RRS30.getURI(), "changeEventTypes");
    public final static Property totalResultsProperty = m_model.createProperty(RRS30.getURI(), "totalResults");
    
    /**
     * With RDF_TYPE as the local name, historyType's URI is RRS30.getURI() + "History".
     */
    public final static Resource historyType = m_model.createResource(RRS30.getURI() + RDF_TYPE);
    public final static Resource changeLogType = m_model.createResource(RRS30.getURI() + "changeLog");  
    /**
     * Has the same URI as changeEntryProperty, but is held as a Resource rather than a Property.
     */
    public final static Resource changeEntry = m_model.createResource(RRS30.getURI() + "changeEntry");
    
    /**
     * These two types and the four status resources below are built from the same strings as the
     * same-named constants in RRMProjectTemplates, so each pair has equal URIs and Jena compares
     * them as equal nodes.
     */
    public final static Resource projectTemplatesType = m_model.createResource(RRS30.getURI() + TEMPLATES_TYPE);
    public final static Resource projectTemplateStatusType = m_model.createResource(RRS30.getURI() + STATUS_TYPE);
    
    public final static Resource statusInitializing = m_model.createResource(RRS30.getURI() + PROGESS_STATES + STATE_INITIALIZING);
    public final static Resource statusInProgress = m_model.createResource(RRS30.getURI() + PROGESS_STATES + STATE_IN_PROGRESS);
    public final static Resource statusComplete = m_model.createResource(RRS30.getURI() + PROGESS_STATES + STATE_COMPLETE);
    public final static Resource statusError = m_model.createResource(RRS30.getURI() + PROGESS_STATES + STATE_ERROR);

    
    /**
     * Returns the dummy project template ie the URL of the project templates
     * plus a fake ID
     * @param projectTemplatesUrl the project templates URL
     * @return a fake project template ie the URL of the project templates
     * plus a fake ID
     */
    public static String getWorkaroundUrl(String projectTemplatesUrl) {
        // Built from the argument on every call. A null argument gives "null/DUMMY_TEMPLATE".
        return projectTemplatesUrl +
                         "/DUMMY_TEMPLATE";
    }

    /**
     * Returns a vanilla writer.
     * @param model
     * @return a vanilla writer
     */
    public static RDFWriter getWriter(Model model) {
        // The properties set next apply only to this writer object; the model itself is not
        // changed.
        RDFWriter w = model.getWriter("RDF/XML-ABBREV");
        // relativeURIs names the kinds of relative reference the writer may emit against the base
        // given at write time; compared with getUpdateWriter, this list adds same-document and
        // absolute.
        w.setProperty("relativeURIs",
                      "same-document, absolute, relative, parent, grandparent");
        // With allowBadURIs set to true, the writer outputs URIs that fail its checks instead of
        // raising an error.
        w.setProperty("allowBadURIs", "true");
        return w;
    }

    
    /**
     * Returns a writer suitable for write updaters (ie not including an
     * absolsute base ID)
     * @param model
     * @return a writer suitable for write updaters (ie not including an
     * absolsute base ID)
     */
    public static RDFWriter getUpdateWriter(Model model) {
        // Uses the same format as getWriter; only the relativeURIs list differs.
        RDFWriter w = model.getWriter("RDF/XML-ABBREV");
        // Dropping same-document and absolute leaves only the relative, parent and grandparent
        // forms, so bare fragment references and root-relative paths are never written.
        w.setProperty("relativeURIs",
                      "relative, parent, grandparent");
        w.setProperty("allowBadURIs", "true");
        return w;
    }
    
}
