/*
 * Defines the RDF vocabulary for project templates and their status: Dublin Core properties,
 * properties under RRS30.getURI(), a type property, template and status types, and four
 * progress-state resources, all created in the m_model inherited from RRMModel. The two writer
 * helpers configure RDF/XML-ABBREV output; one allows every listed relative form and the other
 * allows only relative, parent and grandparent references. Several constants repeat the strings
 * used in RRMHistory, so both classes produce equal URIs for the shared template and status terms.
 */
package com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class RRMProjectTemplates extends RRMModel {

    /**
     * Gives projectTemplateType the URI RRS30.getURI() + "ProjectTemplate", while TEMPLATES_TYPE
     * gives "ProjectTemplates" for projectTemplatesType.
     */
    private final static String RDF_TYPE = "ProjectTemplate";
    private final static String TEMPLATES_TYPE = "ProjectTemplates";
    private final static String STATUS_TYPE = "ProjectTemplateStatus";
    private final static String PROGESS_STATES = "progress/states#";
    private final static String STATE_INITIALIZING = "initializing";
    private final static String STATE_IN_PROGRESS = "inProgress";
    private final static String STATE_COMPLETE = "complete";
    private final static String STATE_ERROR = "error";
    
    
    public final static String TEMP_URL_PLACEHOLDER = "http://tempAboutUrlWorkaround";
    public final static String EMPTY_URL_PLACEHOLDER = "http://emptyAboutUrlWorkaround";
    public final static String EMPTY_STRING = "";
    
    // Properties
    public final static Property creator = m_model.createProperty(DCTerms.getURI(), "creator");
    /**
     * These use DCTerms.getURI(), the namespace from which RRMModel also builds title and
     * description.
     */
    public final static Property contributor = m_model.createProperty(DCTerms.getURI(), "contributor");
    public final static Property created = m_model.createProperty(DCTerms.getURI(), "created");
    public final static Property modified = m_model.createProperty(DCTerms.getURI(), "modified");
    
    public final static Property projectProperty = m_model.createProperty(RRS30.getURI(), "project");
    
    public final static Property hasFolders = m_model.createProperty(RRS30.getURI(), "hasFolders");
    public final static Property hasTags = m_model.createProperty(RRS30.getURI(), "hasTags");
    public final static Property hasRequirementTypes = m_model.createProperty(RRS30.getURI(), "hasRequirementTypes");
    public final static Property hasRequirements = m_model.createProperty(RRS30.getURI(), "hasRequirements");
    public final static Property hasLinks = m_model.createProperty(RRS30.getURI(), "hasLinks");
    public final static Property hasViews = m_model.createProperty(RRS30.getURI(), "hasViews");
    public final static Property hasTemplates = m_model.createProperty(RRS30.getURI(), "hasTemplates");
    public final static Property hasLinkTypes = m_model.createProperty(RRS30.getURI(), "hasLinkTypes");

    public final static Property archive = m_model.createProperty(RRS30.getURI(), "archive");

    /**
     * The Java names differ from the local names: statusName is "state", statusCurrent is
     * "currentWork" and statusTotal is "totalWork", and the URI is built only from the string.
     */
    public final static Property statusName = m_model.createProperty(RRS30.getURI(), "state");
    public final static Property statusCurrent = m_model.createProperty(RRS30.getURI(), "currentWork");
    public final static Property statusTotal = m_model.createProperty(RRS30.getURI(), "totalWork");
    
    /**
     * Built from XmlNamespaces.Rdf rather than RRS30, so its URI is that namespace URL followed by
     * "type".
     */
    public final static Property type = m_model.createProperty(XmlNamespaces.Rdf.getURL(), "type");

    public final static Resource projectTemplateType = m_model.createResource(RRS30.getURI() + RDF_TYPE);
    public final static Resource projectTemplatesType = m_model.createResource(RRS30.getURI() + TEMPLATES_TYPE);
    public final static Resource projectTemplateStatusType = m_model.createResource(RRS30.getURI() + STATUS_TYPE);
    
    /**
     * Each state URI is RRS30.getURI() + "progress/states#" + the state name; for example,
     * statusInProgress ends in "progress/states#inProgress".
     */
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
        // Has the same configuration as RRMHistory.getWriter, but the two are separate, so
        // changing one leaves the other as it is.
        RDFWriter w = model.getWriter("RDF/XML-ABBREV");
        w.setProperty("relativeURIs",
                      "same-document, absolute, relative, parent, grandparent");
        // With allowBadURIs set to true, URIs that fail the writer's checks are written instead of
        // causing an error.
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
        // Same as getWriter except for the relativeURIs list.
        RDFWriter w = model.getWriter("RDF/XML-ABBREV");
        // Only relative, parent and grandparent forms are allowed, so same-document fragments and
        // root-relative paths are never emitted, and a URI that fits none of these forms is
        // written in full.
        w.setProperty("relativeURIs",
                      "relative, parent, grandparent");
        w.setProperty("allowBadURIs", "true");
        return w;
    }
}
