/*
 * Declares, as interface constants, the prefix and namespace URI pairs used for XML and RDF in the
 * requirements system. It extends javax.xml NamespaceContext so that an implementation can resolve
 * those prefixes for XPath and similar processors. Most lines declare a PREFIX constant and its
 * matching NS constant together. Implementing classes inherit the constants and supply the lookup
 * methods that NamespaceContext requires.
 */
package com.ibm.rdm.fronting.server.common;

import javax.xml.namespace.NamespaceContext;

/**
 * Mapping of namespace prefixes used in the Requirements system
 */
public interface IRRCNamespaceContext extends NamespaceContext {
	/**
	 * Each line declares two String constants at once, a prefix and its namespace. Both are
	 * implicitly public static final compile-time constants, so they are inlined into the classes
	 * that use them. Changing a value therefore means recompiling those classes.
	 */
	public static final String ATOM_PREFIX = "atom", ATOM_NS = "http://www.w3.org/2005/Atom"; //$NON-NLS-1$ //$NON-NLS-2$
	public static final String BPMN20_PREFIX = "bpmn20",	BPMN20_NS = "http://www.omg.org/bpmn20"; //$NON-NLS-1$ //$NON-NLS-2$
	public static final String DC_ELEMENTS_PREFIX = "dc", DC_ELEMENTS_NS = "http://purl.org/dc/elements/1.1/"; //$NON-NLS-1$ //$NON-NLS-2$
	public static final String DC_TERMS_PREFIX = "dcterms", DC_TERMS_NS = "http://purl.org/dc/terms/"; //$NON-NLS-1$ //$NON-NLS-2$
	public static final String DOORS_PREFIX = "doors", DOORS_NS = "http://www.telelogic.com/rdm/doors-syntax";	 //$NON-NLS-1$ //$NON-NLS-2$
	public static final String FOAF_PREFIX = "foaf", FOAF_NS = "http://xmlns.com/foaf/0.1/";	 //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * The HTML 4.0 namespace is bound to the one-letter prefix h, not html.
	 */
	public static final String HTML40_PREFIX = "h", HTML40_NS = "http://www.w3.org/TR/REC-html40"; //$NON-NLS-1$ //$NON-NLS-2$
	public static final String JAZZ_ACTOR_PREFIX = "actor", JAZZ_ACTOR_NS = "http://galbenia.net/xmlns/alm/rm/Actor/v0.1"; //$NON-NLS-1$ //$NON-NLS-2$
	public static final String JAZZ_BASE_PREFIX = "base", JAZZ_BASE_NS = "http://galbenia.net/xmlns/alm/rm/Base/v0.1"; //$NON-NLS-1$ //$NON-NLS-2$
	public static final String	JAZZ_CALM_PREFIX = "calm", JAZZ_CALM_NS = "http://galbenia.net/xmlns/prod/jazz/calm/1.0/";	 //$NON-NLS-1$ //$NON-NLS-2$
	public static final String JAZZ_COLLECTION_PREFIX = "rrmCollection", JAZZ_COLLECTION_NS = "http://galbenia.net/xmlns/alm/rm/Collection/v1.0/"; //$NON-NLS-1$ //$NON-NLS-2$	
	public static final String JAZZ_DISCOVERY_PREFIX = "jd", JAZZ_DISCOVERY_NS = "http://galbenia.net/xmlns/prod/jazz/discovery/1.0/"; //$NON-NLS-1$ //$NON-NLS-2$	
	public static final String JAZZ_INDEX_PREFIX = "jzindex", JAZZ_INDEX_NS = "http://galbenia.net/xmlns/indexing/v0.6"; //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Only a namespace is declared for this one, with no prefix constant, so this interface gives
	 * it no prefix.
	 */
	public static final String JAZZ_FOUNDATION_NS = "http://galbenia.net/xmlns/foundation/1.0/"; //$NON-NLS-1$	
	public static final String JAZZ_PART_PREFIX = "part", JAZZ_PART_NS = "http://galbenia.net/xmlns/alm/rm/Part/v0.1"; //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * jp is the presentation prefix and jp06 the process prefix. They differ only by a suffix, so
	 * swapping them binds elements to the wrong namespace.
	 */
	public static final String JAZZ_PRESENTATION_PREFIX = "jp", JAZZ_PRESENTATION_NS = "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/"; //$NON-NLS-1$ //$NON-NLS-2$	
	public static final String JAZZ_PROCESS_PREFIX = "jp06", JAZZ_PROCESS_NS = "http://galbenia.net/xmlns/prod/jazz/process/0.6/";	 //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * This namespace ends in '#', like the reference, OWL, RDF and OSLC core ones, while others
	 * end in '/' or in a bare path segment. In RDF/XML a property URI is the namespace followed
	 * directly by the local name, so each ending must be kept exactly as written.
	 */
	public static final String JAZZ_PROPERTIES_PREFIX = "prop", JAZZ_PROPERTIES_NS = "http://galbenia.net/xmlns/properties/v0.6#"; //$NON-NLS-1$ //$NON-NLS-2$
	public static final String JAZZ_REQUIREMENT_PREFIX = "requirement", JAZZ_REQUIREMENT_NS = "http://galbenia.net/xmlns/alm/rm/Requirement/v0.1";	 //$NON-NLS-1$ //$NON-NLS-2$
	public static final String JAZZ_RICH_TEXT_PREFIX = "rte", JAZZ_RICH_TEXT_NS = "http://galbenia.net/xmlns/alm/rm/RichText/v0.1"; //$NON-NLS-1$ //$NON-NLS-2$
	public static final String JAZZ_REFERENCE_PREFIX = "ref", JAZZ_REFERENCE_NS =  "http://galbenia.net/xmlns/alm/rm/Reference/v0.1#";	 //$NON-NLS-1$ //$NON-NLS-2$
	public static final String JAZZ_SCREENFLOW_PREFIX = "flow", JAZZ_SCREENFLOW_NS =  "http://galbenia.net/xmlns/alm/rm/ScreenFlow/v0.1";	 //$NON-NLS-1$ //$NON-NLS-2$
	public static final String JAZZ_SKETCH_PREFIX = "sketch", JAZZ_SKETCH_NS = "http://galbenia.net/xmlns/alm/rm/Sketch/v0.1";	 //$NON-NLS-1$ //$NON-NLS-2$
	public static final String JAZZ_STORYBOARD_PREFIX = "story", JAZZ_STORYBOARD_NS = "http://galbenia.net/xmlns/alm/rm/Storyboard/v0.1";; //$NON-NLS-1$ //$NON-NLS-2$
	public static final String JAZZ_USECASE_PREFIX = "usecase", JAZZ_USECASE_NS = "http://galbenia.net/xmlns/alm/rm/UseCase/v0.1"; //$NON-NLS-1$ //$NON-NLS-2$	
	public static final String JAZZ_USECASEDIAGRAM_PREFIX = "usecasecontext", JAZZ_USECASEDIAGRAM_NS = "http://galbenia.net/xmlns/alm/rm/UseCaseDiagram/v0.1"; //$NON-NLS-1$ //$NON-NLS-2$
	public static final String JAZZ_USERINTERFACE_PREFIX = "ui", JAZZ_USERINTERFACE_NS = "http://galbenia.net/xmlns/alm/rm/UserInterface/v0.1"; //$NON-NLS-1$ //$NON-NLS-2$
	public static final String JAZZ_USERINTERFACEDIAGRAM_PREFIX = "dgm", JAZZ_USERINTERFACEDIAGRAM_NS = "http://galbenia.net/xmlns/alm/rm/UserInterfaceDiagram/v0.1"; //$NON-NLS-1$ //$NON-NLS-2$
	public static final String JFS_PREFIX = "jfs", JFS_NS = "http://galbenia.net/xmlns/prod/jazz/jfs/1.0/"; //$NON-NLS-1$ //$NON-NLS-2$	
	public static final String JRS_PREFIX = "jrs", JRS_NS = "http://galbenia.net/xmlns/v0.6"; //$NON-NLS-1$ //$NON-NLS-2$
	public static final String NOTATION_PREFIX = "notation", NOTATION_NS = "http://www.eclipse.org/gmf/runtime/1.0.1/notation";	 //$NON-NLS-1$ //$NON-NLS-2$
	public static final String OSLC_CM_PREFIX = "oslc_cm", OSLC_CM_NS = "http://open-services.net/xmlns/cm/1.0/";; //$NON-NLS-1$ //$NON-NLS-2$
	public static final String OSLC_CORE_PREFIX = "oslc", OSLC_CORE_NS = "http://open-services.net/ns/core#"; //$NON-NLS-1$ //$NON-NLS-2$
	public static final String OSLC_DISCOVERY_PREFIX = "oslc_disc", OSLC_DISCOVERY_NS = "http://open-services.net/xmlns/discovery/1.0/";; //$NON-NLS-1$ //$NON-NLS-2$
	public static final String OSLC_QM_PREFIX = "oslc_qm", OSLC_QM_NS = "http://open-services.net/xmlns/qm/1.0/"; //$NON-NLS-1$ //$NON-NLS-2$
	public static final String OWL_PREFIX = "owl", OWL_NS = "http://www.w3.org/2002/07/owl#"; //$NON-NLS-1$ //$NON-NLS-2$
	public static final String PUBLISH_PREFIX = "ds", PUBLISH_NS = "http://galbenia.net/xmlns/alm/rm/datasource/v0.1";; //$NON-NLS-1$ //$NON-NLS-2$
	public static final String RDF_PREFIX = "rdf", RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#"; //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Two prefixes, group and attribute, share the one attribute namespace, so a reverse lookup
	 * from that namespace to a prefix has two valid answers.
	 */
	public static final String RDM_ATTRIBUTE_PREFIX_A = "group"; //$NON-NLS-1$
	public static final String RDM_ATTRIBUTE_PREFIX_B = "attribute";  //$NON-NLS-1$
	public static final String RDM_ATTRIBUTE_NS = "http://schema.ibm.com/rdm/2008/Attribute"; //$NON-NLS-1$
	
	// Navigation Model
	public static final String RRM_PREFIX = "rrm", RRM_NS = "http://www.ibm.com/xmlns/rrm/1.0/";  //$NON-NLS-1$
	/**
	 * The navigation namespace ends in '#', unlike the neighbouring rrm namespaces, which end in
	 * '/'.
	 */
	public static final String RRM_NAVIGATION_PREFIX = "rrmNav", RRM_NAVIGATION_NS = "http://com.ibm.rdm/navigation#"; //$NON-NLS-1$
	public static final String RRM_REVIEWS_PREFIX = "rrmReview", RRM_REVIEWS_NS = "http://www.ibm.com/xmlns/rrm/reviews/1.0/"; //$NON-NLS-1$
	public static final String RRM_SAVED_FILTERS_PREFIX = "rrmSavedFilters", RRM_SAVED_FILTERS_NS = "http://www.ibm.com/xmlns/rrm/savedfilters/1.0/";  //$NON-NLS-1$	
	public static final String RRM_RESOURCE_DESCRIPTORS_PREFIX = "rrmResDesc", RRM_RESOURCE_DESCRIPTORS_NS = "http://www.ibm.com/xmlns/rrm/resource/descriptor/1.0/";  //$NON-NLS-1$
	
	public static final String XHTML_PREFIX = "xhtml", XHTML_NS = "http://www.w3.org/1999/xhtml"; //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * The XML Namespaces standard fixes xml and xmlns to these URIs, the same values as
	 * javax.xml.XMLConstants, and NamespaceContext requires them to resolve this way, so they must
	 * not be rebound.
	 */
	public static final String XML_PREFIX = "xml", XML_NS = "http://www.w3.org/XML/1998/namespace";  //$NON-NLS-1$ //$NON-NLS-2$
	public static final String XMLNS_PREFIX = "xmlns", XMLNS_NS = "http://www.w3.org/2000/xmlns/";  //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * XML Schema namespace under its conventional xsd prefix.
	 */
	public static final String XSD_PREFIX = "xsd", XSD_NS = "http://www.w3.org/2001/XMLSchema"; //$NON-NLS-1$ //$NON-NLS-2$
}
