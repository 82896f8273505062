/*
 * Extends RRMModel to describe project templates and their creation status. It adds DC terms
 * authorship and date properties, and RRS30 properties linking a template to its project, folders,
 * tags, requirement types, requirements, links, views, link types and archive. It also defines
 * resources for the template types and four progress states, all created in the inherited prefixed
 * m_model. Two RDF/XML-ABBREV writer factories differ only in which relative URI forms they emit.
 * A helper builds a placeholder template URL under a given templates URL.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DCTerms;

import jalvetec.com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class RRMProjectTemplates extends RRMModel{
	private static final String RDF_TYPE = "ProjectTemplate";
	private static final String TEMPLATES_TYPE = "ProjectTemplates";
	private static final String STATUS_TYPE = "ProjectTemplateStatus";
	private static final String PROGESS_STATES = "progress/states#";
	private static final String STATE_INITIALIZING = "initializing";
	private static final String STATE_IN_PROGRESS = "inProgress";
	private static final String STATE_COMPLETE = "complete";
	private static final String STATE_ERROR = "error";
	

	// placeholder ids for templates that are posted without an id
	public static final String TEMP_URL_PLACEHOLDER = "http://tempAboutUrlWorkaround";
	/**
	 * Hides the inherited RRMModel constant of the same name. Both hold the same text, so either
	 * reference gives the same URL.
	 */
	public static final String EMPTY_URL_PLACEHOLDER = "http://emptyAboutUrlWorkaround";

	public static final String EMPTY_STRING = "";
	
	// the placeholder is built from the templates URL passed in
	public static String getWorkaroundUrl(String projectTemplatesUrl) {
		// A null argument gives "null/DUMMY_TEMPLATE".
		return projectTemplatesUrl + "/DUMMY_TEMPLATE";
	}

	public static final Property creator = m_model.createProperty(DCTerms.getURI(), "creator");
	public static final Property contributor = m_model.createProperty(DCTerms.getURI(), "contributor");
	public static final Property created = m_model.createProperty(DCTerms.getURI(), "created");
	public static final Property modified = m_model.createProperty(DCTerms.getURI(), "modified");

	public static final Property projectProperty = m_model.createProperty(RRS30.getURI(), "project");
	public static final Property hasFolders = m_model.createProperty(RRS30.getURI(), "hasFolders");
	public static final Property hasTags = m_model.createProperty(RRS30.getURI(), "hasTags");
	public static final Property hasRequirementTypes = m_model.createProperty(RRS30.getURI(), "hasRequirementTypes");
	public static final Property hasRequirements = m_model.createProperty(RRS30.getURI(), "hasRequirements");
	public static final Property hasLinks = m_model.createProperty(RRS30.getURI(), "hasLinks");
	public static final Property hasViews = m_model.createProperty(RRS30.getURI(), "hasViews");
	public static final Property hasLinkTypes = m_model.createProperty(RRS30.getURI(), "hasLinkTypes");
	public static final Property archive = m_model.createProperty(RRS30.getURI(), "archive");

	/**
	 * Field names differ from local names here: statusName writes state, statusCurrent writes
	 * currentWork and statusTotal writes totalWork.
	 */
	public static final Property statusName = m_model.createProperty(RRS30.getURI(), "state");
	public static final Property statusCurrent = m_model.createProperty(RRS30.getURI(), "currentWork");
	public static final Property statusTotal = m_model.createProperty(RRS30.getURI(), "totalWork");

	public static final Property type = m_model.createProperty(XmlNamespaces.Rdf.getURL(), "type");
	public static final Resource projectTemplateType = m_model.createResource(RRS30.getURI() + RDF_TYPE);
	public static final Resource projectTemplatesType = m_model.createResource(RRS30.getURI() + TEMPLATES_TYPE);
	public static final Resource projectTemplateStatusType = m_model.createResource(RRS30.getURI() + STATUS_TYPE);
	/**
	 * Each state URI is the RRS30 namespace, then progress/states#, then the state name. For
	 * example, statusComplete ends in progress/states#complete.
	 */
	public static final Resource statusInitializing = m_model.createResource(RRS30.getURI() + PROGESS_STATES + STATE_INITIALIZING);
	public static final Resource statusInProgress = m_model.createResource(RRS30.getURI() + PROGESS_STATES + STATE_IN_PROGRESS);
	public static final Resource statusComplete = m_model.createResource(RRS30.getURI() + PROGESS_STATES + STATE_COMPLETE);
	public static final Resource statusError = m_model.createResource(RRS30.getURI() + PROGESS_STATES + STATE_ERROR);

	public static RDFWriter getWriter(Model model) {
		// provide a Jena writer that ensures correct attribution of ids etc.
		RDFWriter w = model.getWriter("RDF/XML-ABBREV");
		// relativeURIs lists the relative forms the writer may use against the base, from
		// same-document references through absolute paths to ../ and ../../ forms. allowBadURIs
		// lets URIs that fail Jena's checks be written instead of raising an error.
		w.setProperty("relativeURIs", "same-document, absolute, relative, parent, grandparent");
		w.setProperty("allowBadURIs", "true");
		return w;
	}

	public static RDFWriter getUpdateWriter(Model model) {
		// provide a Jena writer that ensures correct attribution of ids etc.
		RDFWriter w = model.getWriter("RDF/XML-ABBREV");
		// Leaves out the same-document and absolute forms that getWriter allows, so only
		// path-relative, ../ and ../../ shortenings are applied against the base.
		w.setProperty("relativeURIs", "relative, parent, grandparent");
		w.setProperty("allowBadURIs", "true");
		return w;
	}
}
