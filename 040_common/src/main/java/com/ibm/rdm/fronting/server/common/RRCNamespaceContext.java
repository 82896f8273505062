/*
 * Resolves XML namespace prefixes to URIs, and URIs to prefixes, from the constants of
 * IRRCNamespaceContext. A single lazily created instance builds one map that stores every pair
 * twice, prefix to URI and URI to prefix, so each lookup is a single get on the same table.
 * Lookups reject null. They return null for unknown or empty keys, and log a warning for unknown
 * keys that are not empty.
 */
package com.ibm.rdm.fronting.server.common;

import com.ibm.rdm.fronting.server.common.query.DescribeQueryResultsParser;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RRCNamespaceContext implements IRRCNamespaceContext {

	/**
	 * Shared instance, created by the first getInstance call and reused afterwards.
	 */
	private static RRCNamespaceContext INSTANCE = null;
	/**
	 * Warnings are logged under the category of DescribeQueryResultsParser, not under this class.
	 */
	private static Log logger = LogFactory.getLog(DescribeQueryResultsParser.class);
	/**
	 * Holds both directions in one table; this works because no prefix string equals any URI
	 * string among the registered constants.
	 */
	private HashMap<String, String> namespaceMap = null;
	
	private RRCNamespaceContext() {
		initMap();
	}
	
	/**
	 * Every call after the first returns the same object, so the map is built once per class load.
	 */
	public static RRCNamespaceContext getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new RRCNamespaceContext();
		}
		return INSTANCE;
	}

	/**
	 * Example: getNamespaceURI("rdf") returns the RDF syntax URI, while an unregistered prefix
	 * such as "foo" returns null after a warning.
	 */
	public String getNamespaceURI(String prefix) {
		if (prefix == null) {
			throw new IllegalArgumentException("The prefix cannot be null.");
		}
		String namespaceURI = namespaceMap.get(prefix);
		// The empty prefix is not in the map, so it returns null without a warning; any other miss
		// is logged.
		if (namespaceURI == null && !prefix.equals("")) {
			// The NullPointerException is never thrown; it is passed only so that the log records
			// a stack trace of the failed lookup.
			logger.warn(getClass().getCanonicalName() + " :The namespace prefix " + prefix + " has no matching namespace URI.", new NullPointerException());
		}
		return namespaceURI;
	}
	public String getPrefix(String namespaceURI) {
		if (namespaceURI == null) {
			throw new IllegalArgumentException("The namespace uri cannot be null.");
		}
		// Uses the same table as getNamespaceURI, so for a URI with two registered prefixes this
		// returns the one put last.
		String prefix = namespaceMap.get(namespaceURI);
		if (prefix == null && !namespaceURI.equals("")) {
			logger.warn(getClass().getCanonicalName() + " :The namespaceURI " + namespaceURI + " has no matching prefix.", new NullPointerException());
		}
		return prefix;
	}
	public Iterator getPrefixes(String namespaceURI) {
		return null;
	}
	
	/*********************
	 * Private Methods
	 *********************/
	
	private void initMap() {
		// Creates a fresh map each time it runs; it is called only from the private constructor.
		namespaceMap = new HashMap<String, String>();
		
		putBiDirectional(IRRCNamespaceContext.ATOM_NS, IRRCNamespaceContext.ATOM_PREFIX);
		putBiDirectional(IRRCNamespaceContext.BPMN20_NS, IRRCNamespaceContext.BPMN20_PREFIX);
		putBiDirectional(IRRCNamespaceContext.DC_ELEMENTS_NS, IRRCNamespaceContext.DC_ELEMENTS_PREFIX);
		putBiDirectional(IRRCNamespaceContext.DC_TERMS_NS, IRRCNamespaceContext.DC_TERMS_PREFIX);
		putBiDirectional(IRRCNamespaceContext.DOORS_NS, IRRCNamespaceContext.DOORS_PREFIX);
		putBiDirectional(IRRCNamespaceContext.FOAF_NS, IRRCNamespaceContext.FOAF_PREFIX);
		putBiDirectional(IRRCNamespaceContext.HTML40_NS, IRRCNamespaceContext.HTML40_PREFIX);
		putBiDirectional(IRRCNamespaceContext.JAZZ_ACTOR_NS, IRRCNamespaceContext.JAZZ_ACTOR_PREFIX);
		putBiDirectional(IRRCNamespaceContext.JAZZ_BASE_NS, IRRCNamespaceContext.JAZZ_BASE_PREFIX);
		putBiDirectional(IRRCNamespaceContext.JAZZ_CALM_NS, IRRCNamespaceContext.JAZZ_CALM_PREFIX);
		putBiDirectional(IRRCNamespaceContext.JAZZ_COLLECTION_NS, IRRCNamespaceContext.JAZZ_COLLECTION_PREFIX);
		putBiDirectional(IRRCNamespaceContext.JAZZ_DISCOVERY_NS, IRRCNamespaceContext.JAZZ_DISCOVERY_PREFIX);
		putBiDirectional(IRRCNamespaceContext.JAZZ_INDEX_NS, IRRCNamespaceContext.JAZZ_INDEX_PREFIX);
		putBiDirectional(IRRCNamespaceContext.JAZZ_PART_NS, IRRCNamespaceContext.JAZZ_PART_PREFIX);
		putBiDirectional(IRRCNamespaceContext.JAZZ_PROPERTIES_NS, IRRCNamespaceContext.JAZZ_PROPERTIES_PREFIX);
		putBiDirectional(IRRCNamespaceContext.JAZZ_PRESENTATION_NS, IRRCNamespaceContext.JAZZ_PRESENTATION_PREFIX);
		// Registering a pair again puts the same keys and values, so the map is unchanged.
		putBiDirectional(IRRCNamespaceContext.JAZZ_PROPERTIES_NS, IRRCNamespaceContext.JAZZ_PROPERTIES_PREFIX);
		putBiDirectional(IRRCNamespaceContext.JAZZ_REFERENCE_NS, IRRCNamespaceContext.JAZZ_REFERENCE_PREFIX);
		putBiDirectional(IRRCNamespaceContext.JAZZ_REQUIREMENT_NS, IRRCNamespaceContext.JAZZ_REQUIREMENT_PREFIX);
		putBiDirectional(IRRCNamespaceContext.JAZZ_RICH_TEXT_NS, IRRCNamespaceContext.JAZZ_RICH_TEXT_PREFIX);
		putBiDirectional(IRRCNamespaceContext.JAZZ_REFERENCE_NS, IRRCNamespaceContext.JAZZ_REFERENCE_PREFIX);
		putBiDirectional(IRRCNamespaceContext.JAZZ_REQUIREMENT_NS, IRRCNamespaceContext.JAZZ_REQUIREMENT_PREFIX);
		putBiDirectional(IRRCNamespaceContext.JAZZ_SCREENFLOW_NS, IRRCNamespaceContext.JAZZ_SCREENFLOW_PREFIX);
		putBiDirectional(IRRCNamespaceContext.JAZZ_SKETCH_NS, IRRCNamespaceContext.JAZZ_SKETCH_PREFIX);
		putBiDirectional(IRRCNamespaceContext.JAZZ_STORYBOARD_NS, IRRCNamespaceContext.JAZZ_STORYBOARD_PREFIX);
		putBiDirectional(IRRCNamespaceContext.JAZZ_USECASE_NS, IRRCNamespaceContext.JAZZ_USECASE_PREFIX);
		putBiDirectional(IRRCNamespaceContext.JAZZ_USECASEDIAGRAM_NS, IRRCNamespaceContext.JAZZ_USECASEDIAGRAM_PREFIX);	
		putBiDirectional(IRRCNamespaceContext.JAZZ_USERINTERFACE_NS, IRRCNamespaceContext.JAZZ_USERINTERFACE_PREFIX);
		putBiDirectional(IRRCNamespaceContext.JAZZ_USERINTERFACEDIAGRAM_NS, IRRCNamespaceContext.JAZZ_USERINTERFACEDIAGRAM_PREFIX);
		putBiDirectional(IRRCNamespaceContext.JFS_NS, IRRCNamespaceContext.JFS_PREFIX);
		putBiDirectional(IRRCNamespaceContext.JRS_NS, IRRCNamespaceContext.JRS_PREFIX);
		putBiDirectional(IRRCNamespaceContext.NOTATION_NS, IRRCNamespaceContext.NOTATION_PREFIX);
		putBiDirectional(IRRCNamespaceContext.OSLC_CM_NS, IRRCNamespaceContext.OSLC_CM_PREFIX);
		putBiDirectional(IRRCNamespaceContext.OSLC_DISCOVERY_NS, IRRCNamespaceContext.OSLC_DISCOVERY_PREFIX);
		putBiDirectional(IRRCNamespaceContext.OSLC_QM_NS, IRRCNamespaceContext.OSLC_QM_PREFIX);
		putBiDirectional(IRRCNamespaceContext.RDF_NS, IRRCNamespaceContext.RDF_PREFIX);
		putBiDirectional(IRRCNamespaceContext.RDM_ATTRIBUTE_NS, IRRCNamespaceContext.RDM_ATTRIBUTE_PREFIX_A);
		// Both prefixes map to the attribute URI, but this second put replaces the URI's reverse
		// entry, so getPrefix returns attribute, not group.
		putBiDirectional(IRRCNamespaceContext.RDM_ATTRIBUTE_NS, IRRCNamespaceContext.RDM_ATTRIBUTE_PREFIX_B);
		putBiDirectional(IRRCNamespaceContext.RRM_NAVIGATION_NS, IRRCNamespaceContext.RRM_NAVIGATION_PREFIX);
		putBiDirectional(IRRCNamespaceContext.RRM_NS, IRRCNamespaceContext.RRM_PREFIX);
		putBiDirectional(IRRCNamespaceContext.RRM_RESOURCE_DESCRIPTORS_NS, IRRCNamespaceContext.RRM_RESOURCE_DESCRIPTORS_PREFIX);
		putBiDirectional(IRRCNamespaceContext.RRM_REVIEWS_NS, IRRCNamespaceContext.RRM_REVIEWS_PREFIX);
		putBiDirectional(IRRCNamespaceContext.RRM_SAVED_FILTERS_NS, IRRCNamespaceContext.RRM_SAVED_FILTERS_PREFIX);
		putBiDirectional(IRRCNamespaceContext.XHTML_NS, IRRCNamespaceContext.XHTML_PREFIX);
		putBiDirectional(IRRCNamespaceContext.XML_NS, IRRCNamespaceContext.XML_PREFIX);
		putBiDirectional(IRRCNamespaceContext.XMLNS_NS, IRRCNamespaceContext.XMLNS_PREFIX);
		putBiDirectional(IRRCNamespaceContext.XSD_NS, IRRCNamespaceContext.XSD_PREFIX);
	}
	
	/**
	 * Writes both the URI-to-prefix and the prefix-to-URI entries; a later call with the same URI
	 * or prefix overwrites the earlier value for that key.
	 */
	private void putBiDirectional(String namespaceURI, String prefix) {
		namespaceMap.put(namespaceURI, prefix);
		namespaceMap.put(prefix, namespaceURI);
	}

}
