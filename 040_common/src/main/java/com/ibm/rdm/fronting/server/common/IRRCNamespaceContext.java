/*
 * Extends the standard XML NamespaceContext with a catalogue of namespace URIs and the short
 * prefixes paired with them, kept as NAME_NS and NAME_PREFIX constants. RRCNamespaceContext
 * registers each pair in both directions. A prefix added here therefore resolves only after a
 * matching registration call is added there. The interface adds no methods beyond
 * NamespaceContext.
 */
package com.ibm.rdm.fronting.server.common;

import javax.xml.namespace.NamespaceContext;

public interface IRRCNamespaceContext extends NamespaceContext {
	
	/**
	 * Each URI must match the namespace used in documents character for character, including any
	 * trailing slash or hash, because lookups use exact string keys.
	 */
	public static final String ATOM_NS = "http://www.w3.org/2005/Atom";
	public static final String ATOM_PREFIX = "atom";
	
	public static final String BPMN20_NS = "http://www.omg.org/bpmn20";
	public static final String BPMN20_PREFIX = "bpmn20";
	
	/**
	 * Dublin Core has two namespaces, elements and terms, with separate prefixes dc and dcterms;
	 * properties from each resolve only under their own URI.
	 */
	public static final String DC_ELEMENTS_NS = "http://purl.org/dc/elements/1.1/";
	public static final String DC_ELEMENTS_PREFIX = "dc";
	
	public static final String DC_TERMS_NS = "http://purl.org/dc/terms/";
	public static final String DC_TERMS_PREFIX = "dcterms";
	
	public static final String DOORS_NS = "http://www.telelogic.com/rdm/doors-syntax";
	public static final String DOORS_PREFIX = "doors";
	
	public static final String FOAF_NS = "http://xmlns.com/foaf/0.1/"; 
	public static final String FOAF_PREFIX = "foaf";

	public static final String HTML40_NS = "http://www.w3.org/TR/REC-html40";
	/**
	 * The prefix is a single letter, and it must not be reused for any other namespace, because
	 * the implementing map keeps prefixes and URIs as keys of one table.
	 */
	public static final String HTML40_PREFIX = "h";
	
	/**
	 * The URIs in this group each carry a version segment, so a document that uses a different
	 * version will not resolve under these prefixes.
	 */
	public static final String JAZZ_ACTOR_NS = "http://galbenia.net/xmlns/alm/rm/Actor/v0.1";
	public static final String JAZZ_ACTOR_PREFIX = "actor";

	public static final String JAZZ_BASE_NS = "http://galbenia.net/xmlns/alm/rm/Base/v0.1";
	public static final String JAZZ_BASE_PREFIX = "base";

	public static final String JAZZ_CALM_NS = "http://galbenia.net/xmlns/prod/jazz/calm/1.0/";
	public static final String JAZZ_CALM_PREFIX = "calm";
	
	public static final String JAZZ_COLLECTION_NS = "http://galbenia.net/xmlns/alm/rm/Collection/v1.0/";
	public static final String JAZZ_COLLECTION_PREFIX = "rrmCollection";

	public static final String JAZZ_DISCOVERY_NS = "http://galbenia.net/xmlns/prod/jazz/discovery/1.0/";
	public static final String JAZZ_DISCOVERY_PREFIX = "jd";

	public static final String JAZZ_INDEX_NS = "http://galbenia.net/xmlns/indexing/v0.6";
	public static final String JAZZ_INDEX_PREFIX = "jzindex";
	
	public static final String JAZZ_PART_NS = "http://galbenia.net/xmlns/alm/rm/Part/v0.1";
	public static final String JAZZ_PART_PREFIX = "part";

	public static final String JAZZ_PRESENTATION_NS = "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/";
	public static final String JAZZ_PRESENTATION_PREFIX = "jp";

	/**
	 * URIs ending in a hash let a prefix plus a local name form a full RDF property URI by plain
	 * concatenation.
	 */
	public static final String JAZZ_PROPERTIES_NS = "http://galbenia.net/xmlns/properties/v0.6#";
	public static final String JAZZ_PROPERTIES_PREFIX = "prop";

	public static final String JAZZ_REFERENCE_NS = "http://galbenia.net/xmlns/alm/rm/Reference/v0.1#";
	public static final String JAZZ_REFERENCE_PREFIX = "ref";

	public static final String JAZZ_REQUIREMENT_NS = "http://galbenia.net/xmlns/alm/rm/Requirement/v0.1";
	public static final String JAZZ_REQUIREMENT_PREFIX = "req";

	public static final String JAZZ_RICH_TEXT_NS = "http://galbenia.net/xmlns/alm/rm/RichText/v0.1";
	public static final String JAZZ_RICH_TEXT_PREFIX = "rte";
	
	public static final String JAZZ_SCREENFLOW_NS = "http://galbenia.net/xmlns/alm/rm/ScreenFlow/v0.1";
	public static final String JAZZ_SCREENFLOW_PREFIX = "flow";

	public static final String JAZZ_SKETCH_NS = "http://galbenia.net/xmlns/alm/rm/Sketch/v0.1";
	public static final String JAZZ_SKETCH_PREFIX = "sketch";
	
	public static final String JAZZ_STORYBOARD_NS = "http://galbenia.net/xmlns/alm/rm/Storyboard/v0.1";
	public static final String JAZZ_STORYBOARD_PREFIX = "story";

	public static final String JAZZ_USECASE_NS = "http://galbenia.net/xmlns/alm/rm/UseCase/v0.1";
	public static final String JAZZ_USECASE_PREFIX = "usecase";

	public static final String JAZZ_USECASEDIAGRAM_NS = "http://galbenia.net/xmlns/alm/rm/UseCaseDiagram/v0.1";
	public static final String JAZZ_USECASEDIAGRAM_PREFIX = "usecasecontext";
	
	public static final String JAZZ_USERINTERFACE_NS = "http://galbenia.net/xmlns/alm/rm/UserInterface/v0.1";
	public static final String JAZZ_USERINTERFACE_PREFIX = "ui";

	public static final String JAZZ_USERINTERFACEDIAGRAM_NS = "http://galbenia.net/xmlns/alm/rm/UserInterfaceDiagram/v0.1";
	public static final String JAZZ_USERINTERFACEDIAGRAM_PREFIX = "dgm";

	public static final String JFS_NS = "http://galbenia.net/xmlns/prod/jazz/jfs/1.0/";
	public static final String JFS_PREFIX = "jfs";

	public static final String JRS_NS = "http://galbenia.net/xmlns/v0.6";
	public static final String JRS_PREFIX = "jrs";

	public static final String NOTATION_NS = "http://www.eclipse.org/gmf/runtime/1.0.1/notation";
	public static final String NOTATION_PREFIX = "notation";

	/**
	 * The three OSLC namespaces differ only in their domain segment, so each one needs its own
	 * prefix.
	 */
	public static final String OSLC_CM_NS = "http://open-services.net/xmlns/cm/1.0/";
	public static final String OSLC_CM_PREFIX = "oslc_cm";

	public static final String OSLC_DISCOVERY_NS = "http://open-services.net/xmlns/discovery/1.0/";
	public static final String OSLC_DISCOVERY_PREFIX = "oslc_disc";
	
	public static final String OSLC_QM_NS = "http://open-services.net/xmlns/qm/1.0/";
	public static final String OSLC_QM_PREFIX = "oslc_qm";
	
	/**
	 * Standard RDF syntax namespace; its trailing hash follows the same concatenation rule.
	 */
	public static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	public static final String RDF_PREFIX = "rdf";

	/**
	 * One URI has two prefixes here. Both prefixes resolve to this URI, but a reverse lookup can
	 * return only one of them, the one registered last.
	 */
	public static final String RDM_ATTRIBUTE_NS = "http://schema.ibm.com/rdm/2008/Attribute";
	public static final String RDM_ATTRIBUTE_PREFIX_A = "group";
	public static final String RDM_ATTRIBUTE_PREFIX_B = "attribute";

	public static final String RRM_NS = "http://www.ibm.com/xmlns/rrm/1.0/";
	public static final String RRM_PREFIX = "rrm";

	public static final String RRM_NAVIGATION_NS = "http://com.ibm.rdm/navigation#";
	public static final String RRM_NAVIGATION_PREFIX = "rrmNav";
	
	public static final String RRM_REVIEWS_NS = "http://www.ibm.com/xmlns/rrm/reviews/1.0/";
	public static final String RRM_REVIEWS_PREFIX = "rrmReview";

	public static final String RRM_SAVED_FILTERS_NS = "http://www.ibm.com/xmlns/rrm/savedfilters/1.0/";
	public static final String RRM_SAVED_FILTERS_PREFIX = "rrmSavedFilters";
	
	public static final String RRM_RESOURCE_DESCRIPTORS_NS = "http://www.ibm.com/xmlns/rrm/resource/descriptor/1.0/";
	public static final String RRM_RESOURCE_DESCRIPTORS_PREFIX = "rrmResDesc";
	
	public static final String XHTML_NS = "http://www.w3.org/1999/xhtml";
	public static final String XHTML_PREFIX = "xhtml";
	
	/**
	 * The xml and xmlns bindings are fixed by the XML Namespaces recommendation, so their prefixes
	 * and URIs must not be changed.
	 */
	public static final String XML_NS = "http://www.w3.org/XML/1998/namespace";
	public static final String XML_PREFIX = "xml";
	
	public static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";
	public static final String XMLNS_PREFIX = "xmlns";

	public static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";
	public static final String XSD_PREFIX = "xsd";
}
