/*
 * Pairs each XML/RDF namespace URI used by the common code with a preferred prefix, as NS/PREFIX
 * constant pairs on an interface that extends javax.xml.namespace.NamespaceContext. The interface
 * adds only constants. An implementing class still has to supply getNamespaceURI, getPrefix and
 * getPrefixes, and can use these pairs as its lookup table. Every prefix here is distinct, so a
 * prefix-to-URI mapping built from them is one-to-one, while one URI carries two prefixes. The
 * values are compile-time constants, so code that reads them gets them inlined and must be
 * recompiled if one changes.
 */
package jalvetec.com.ibm.rdm.fronting.server.common;

import javax.xml.namespace.NamespaceContext;

/**
 * Constants for RRC Namespaces
 */
@SuppressWarnings("javadoc")
public interface IRRCNamespaceContext extends NamespaceContext {

	/**
	 * Constants in an interface are implicitly public, static and final, so the explicit modifiers
	 * change nothing.
	 */
	public static final String ATOM_NS = "http://www.w3.org/2005/Atom"; //$NON-NLS-1$
	public static final String ATOM_PREFIX = "atom"; //$NON-NLS-1$

	public static final String BPMN20_NS = "http://www.omg.org/bpmn20"; //$NON-NLS-1$
	public static final String BPMN20_PREFIX = "bpmn20"; //$NON-NLS-1$

	/**
	 * Two separate Dublin Core namespaces are kept because the same local name under dc and
	 * dcterms forms two different qualified names.
	 */
	public static final String DC_ELEMENTS_NS = "http://purl.org/dc/elements/1.1/"; //$NON-NLS-1$
	public static final String DC_ELEMENTS_PREFIX = "dc"; //$NON-NLS-1$

	public static final String DC_TERMS_NS = "http://purl.org/dc/terms/"; //$NON-NLS-1$
	public static final String DC_TERMS_PREFIX = "dcterms"; //$NON-NLS-1$

	public static final String DOORS_NS = "http://www.telelogic.com/rdm/doors-syntax"; //$NON-NLS-1$
	public static final String DOORS_PREFIX = "doors"; //$NON-NLS-1$

	public static final String FOAF_NS = "http://xmlns.com/foaf/0.1/"; //$NON-NLS-1$
	public static final String FOAF_PREFIX = "foaf"; //$NON-NLS-1$

	public static final String HTML40_NS = "http://www.w3.org/TR/REC-html40"; //$NON-NLS-1$
	/**
	 * The one-letter prefix h is only a default label. Matching elements depends on the namespace
	 * URI, not on the prefix a document happens to use.
	 */
	public static final String HTML40_PREFIX = "h"; //$NON-NLS-1$

	public static final String JAZZ_ACTOR_NS = "http://galbenia.net/xmlns/alm/rm/Actor/v0.1"; //$NON-NLS-1$
	public static final String JAZZ_ACTOR_PREFIX = "actor"; //$NON-NLS-1$

	public static final String JAZZ_BASE_NS = "http://galbenia.net/xmlns/alm/rm/Base/v0.1"; //$NON-NLS-1$
	public static final String JAZZ_BASE_PREFIX = "base"; //$NON-NLS-1$

	public static final String JAZZ_CALM_NS = "http://galbenia.net/xmlns/prod/jazz/calm/1.0/"; //$NON-NLS-1$
	public static final String JAZZ_CALM_PREFIX = "calm"; //$NON-NLS-1$

	public static final String JAZZ_COLLECTION_NS = "http://galbenia.net/xmlns/alm/rm/Collection/v1.0/"; //$NON-NLS-1$
	public static final String JAZZ_COLLECTION_PREFIX = "rrmCollection"; //$NON-NLS-1$

	public static final String JAZZ_DISCOVERY_NS = "http://galbenia.net/xmlns/prod/jazz/discovery/1.0/"; //$NON-NLS-1$
	public static final String JAZZ_DISCOVERY_PREFIX = "jd"; //$NON-NLS-1$

	public static final String JAZZ_INDEX_NS = "http://galbenia.net/xmlns/indexing/v0.6"; //$NON-NLS-1$
	public static final String JAZZ_INDEX_PREFIX = "jzindex"; //$NON-NLS-1$

	public static final String JAZZ_PART_NS = "http://galbenia.net/xmlns/alm/rm/Part/v0.1"; //$NON-NLS-1$
	public static final String JAZZ_PART_PREFIX = "part"; //$NON-NLS-1$

	public static final String JAZZ_PRESENTATION_NS = "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/"; //$NON-NLS-1$
	/**
	 * jp and jp06 belong to different URIs, and mixing them up would bind elements to the wrong
	 * namespace without any error.
	 */
	public static final String JAZZ_PRESENTATION_PREFIX = "jp"; //$NON-NLS-1$

	public static final String JAZZ_PROCESS_NS = "http://galbenia.net/xmlns/prod/jazz/process/0.6/"; //$NON-NLS-1$
	public static final String JAZZ_PROCESS_PREFIX = "jp06"; //$NON-NLS-1$

	/**
	 * The trailing # is part of the URI. Namespace names compare as exact strings, and in RDF a
	 * property URI is this value followed by the local name, so trimming it changes every derived
	 * URI.
	 */
	public static final String JAZZ_PROPERTIES_NS = "http://galbenia.net/xmlns/properties/v0.6#"; //$NON-NLS-1$
	public static final String JAZZ_PROPERTIES_PREFIX = "prop"; //$NON-NLS-1$

	public static final String JAZZ_REQUIREMENT_NS = "http://galbenia.net/xmlns/alm/rm/Requirement/v0.1"; //$NON-NLS-1$
	public static final String JAZZ_REQUIREMENT_PREFIX = "requirement"; //$NON-NLS-1$

	public static final String JAZZ_RICH_TEXT_NS = "http://galbenia.net/xmlns/alm/rm/RichText/v0.1"; //$NON-NLS-1$
	public static final String JAZZ_RICH_TEXT_PREFIX = "rte"; //$NON-NLS-1$

	public static final String JAZZ_REFERENCE_NS = "http://galbenia.net/xmlns/alm/rm/Reference/v0.1#"; //$NON-NLS-1$
	public static final String JAZZ_REFERENCE_PREFIX = "ref"; //$NON-NLS-1$

	public static final String JAZZ_SCREENFLOW_NS = "http://galbenia.net/xmlns/alm/rm/ScreenFlow/v0.1"; //$NON-NLS-1$
	public static final String JAZZ_SCREENFLOW_PREFIX = "flow"; //$NON-NLS-1$

	public static final String JAZZ_SKETCH_NS = "http://galbenia.net/xmlns/alm/rm/Sketch/v0.1"; //$NON-NLS-1$
	public static final String JAZZ_SKETCH_PREFIX = "sketch"; //$NON-NLS-1$

	public static final String JAZZ_STORYBOARD_NS = "http://galbenia.net/xmlns/alm/rm/Storyboard/v0.1"; //$NON-NLS-1$
	public static final String JAZZ_STORYBOARD_PREFIX = "story"; //$NON-NLS-1$

	public static final String JAZZ_USECASE_NS = "http://galbenia.net/xmlns/alm/rm/UseCase/v0.1"; //$NON-NLS-1$
	public static final String JAZZ_USECASE_PREFIX = "usecase"; //$NON-NLS-1$

	public static final String JAZZ_USECASEDIAGRAM_NS = "http://galbenia.net/xmlns/alm/rm/UseCaseDiagram/v0.1"; //$NON-NLS-1$
	public static final String JAZZ_USECASEDIAGRAM_PREFIX = "usecasecontext"; //$NON-NLS-1$

	public static final String JAZZ_USERINTERFACE_NS = "http://galbenia.net/xmlns/alm/rm/UserInterface/v0.1"; //$NON-NLS-1$
	public static final String JAZZ_USERINTERFACE_PREFIX = "ui"; //$NON-NLS-1$

	public static final String JAZZ_USERINTERFACEDIAGRAM_NS = "http://galbenia.net/xmlns/alm/rm/UserInterfaceDiagram/v0.1"; //$NON-NLS-1$
	public static final String JAZZ_USERINTERFACEDIAGRAM_PREFIX = "dgm"; //$NON-NLS-1$

	public static final String JFS_NS = "http://galbenia.net/xmlns/prod/jazz/jfs/1.0/"; //$NON-NLS-1$
	public static final String JFS_PREFIX = "jfs"; //$NON-NLS-1$

	/**
	 * JRS_NS and JFS_NS differ from each other and from the properties and index namespaces that
	 * share a similar path; only exact string equality counts as a match.
	 */
	public static final String JRS_NS = "http://galbenia.net/xmlns/v0.6"; //$NON-NLS-1$
	public static final String JRS_PREFIX = "jrs"; //$NON-NLS-1$

	public static final String NOTATION_NS = "http://www.eclipse.org/gmf/runtime/1.0.1/notation"; //$NON-NLS-1$
	public static final String NOTATION_PREFIX = "notation"; //$NON-NLS-1$

	public static final String OSLC_CM_NS = "http://open-services.net/xmlns/cm/1.0/"; //$NON-NLS-1$
	public static final String OSLC_CM_PREFIX = "oslc_cm"; //$NON-NLS-1$

	/**
	 * This namespace ends in # while the cm, discovery and qm namespaces here end in /, so each
	 * must be kept exactly as written.
	 */
	public static final String OSLC_CORE_NS = "http://open-services.net/ns/core#"; //$NON-NLS-1$
	public static final String OSLC_CORE_PREFIX = "oslc"; //$NON-NLS-1$

	public static final String OSLC_DISCOVERY_NS = "http://open-services.net/xmlns/discovery/1.0/"; //$NON-NLS-1$
	public static final String OSLC_DISCOVERY_PREFIX = "oslc_disc"; //$NON-NLS-1$

	public static final String OSLC_QM_NS = "http://open-services.net/xmlns/qm/1.0/"; //$NON-NLS-1$
	public static final String OSLC_QM_PREFIX = "oslc_qm"; //$NON-NLS-1$

	public static final String OWL_NS = "http://www.w3.org/2002/07/owl#"; //$NON-NLS-1$
	public static final String OWL_PREFIX = "owl"; //$NON-NLS-1$

	public static final String PUBLISH_NS = "http://galbenia.net/xmlns/alm/rm/datasource/v0.1"; //$NON-NLS-1$
	public static final String PUBLISH_PREFIX = "ds"; //$NON-NLS-1$

	public static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#"; //$NON-NLS-1$
	public static final String RDF_PREFIX = "rdf"; //$NON-NLS-1$

	public static final String RDM_ATTRIBUTE_NS = "http://schema.ibm.com/rdm/2008/Attribute"; //$NON-NLS-1$
	/**
	 * RDM_ATTRIBUTE_NS is the only URI with two prefixes. A NamespaceContext implementation can
	 * return only one of them from getPrefix, while getPrefixes can report both.
	 */
	public static final String RDM_ATTRIBUTE_PREFIX_A = "group"; //$NON-NLS-1$
	public static final String RDM_ATTRIBUTE_PREFIX_B = "attribute"; //$NON-NLS-1$

	public static final String RRM_NS = "http://www.ibm.com/xmlns/rrm/1.0/"; //$NON-NLS-1$
	public static final String RRM_PREFIX = "rrm"; //$NON-NLS-1$

	public static final String RRM_NAVIGATION_NS = "http://com.ibm.rdm/navigation#"; //$NON-NLS-1$
	public static final String RRM_NAVIGATION_PREFIX = "rrmNav"; //$NON-NLS-1$

	/**
	 * Reviews, saved filters and resource descriptors each have their own namespace under the rrm
	 * path, distinct from RRM_NS itself. Whatever prefix is used, elements are matched by these
	 * full URIs.
	 */
	public static final String RRM_REVIEWS_NS = "http://www.ibm.com/xmlns/rrm/reviews/1.0/"; //$NON-NLS-1$
	public static final String RRM_REVIEWS_PREFIX = "rrmReview"; //$NON-NLS-1$

	public static final String RRM_SAVED_FILTERS_NS = "http://www.ibm.com/xmlns/rrm/savedfilters/1.0/"; //$NON-NLS-1$
	public static final String RRM_SAVED_FILTERS_PREFIX = "rrmSavedFilters"; //$NON-NLS-1$

	public static final String RRM_RESOURCE_DESCRIPTORS_NS = "http://www.ibm.com/xmlns/rrm/resource/descriptor/1.0/"; //$NON-NLS-1$
	public static final String RRM_RESOURCE_DESCRIPTORS_PREFIX = "rrmResDesc"; //$NON-NLS-1$

	/**
	 * XHTML and the HTML 4.0 namespace above are distinct URIs, so h and xhtml elements are not
	 * interchangeable.
	 */
	public static final String XHTML_NS = "http://www.w3.org/1999/xhtml"; //$NON-NLS-1$
	public static final String XHTML_PREFIX = "xhtml"; //$NON-NLS-1$

	/**
	 * The xml prefix and this URI are bound to each other by the XML Namespaces recommendation;
	 * the value equals XMLConstants.XML_NS_URI.
	 */
	public static final String XML_NS = "http://www.w3.org/XML/1998/namespace"; //$NON-NLS-1$
	public static final String XML_PREFIX = "xml"; //$NON-NLS-1$

	/**
	 * Equals XMLConstants.XMLNS_ATTRIBUTE_NS_URI. The xmlns prefix marks namespace declarations
	 * and may not be redeclared in a document.
	 */
	public static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/"; //$NON-NLS-1$
	public static final String XMLNS_PREFIX = "xmlns"; //$NON-NLS-1$

	public static final String XSD_NS = "http://www.w3.org/2001/XMLSchema"; //$NON-NLS-1$
	public static final String XSD_PREFIX = "xsd"; //$NON-NLS-1$
}
