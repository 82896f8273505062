/*
 * Resolves XPath namespace prefixes to URIs, and URIs back to prefixes, from one hard-coded table.
 * A single lazily created instance owns a HashMap that initMap fills once. putBiDirectional stores
 * every pair under both the URI and the prefix, so both lookups read the same map. A lookup of an
 * unknown non-empty key logs a warning and returns null.
 */
package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.ibm.rdm.fronting.server.common.IRRCNamespaceContext;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * NamespaceContextMap is used for xpathexp. namespace(prefix) -> uri
 *
 */
public class PubRRCNamespaceContext implements IRRCNamespaceContext {
	
	
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static PubRRCNamespaceContext INSTANCE = null;
	private static Log logger = LogFactory.getLog(PubRRCNamespaceContext.class);
	

	/**
	 * Holds prefix-to-URI and URI-to-prefix entries in one map, so getNamespaceURI("rdf") and
	 * getPrefix of the rdf URI both read this map.
	 */
	private HashMap<String, String> namespaceMap = null;

	private PubRRCNamespaceContext() {
		initMap();
	}

	public static PubRRCNamespaceContext getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new PubRRCNamespaceContext();
		}
		return INSTANCE;
	}
	
	/**
	 * Throws on null. An unknown empty prefix returns null without a warning, while any other
	 * unknown prefix logs a warning first. Because URI keys live in the same map, passing a URI
	 * here returns its prefix.
	 */
	public String getNamespaceURI(String prefix) {
		if (prefix == null) {
			throw new IllegalArgumentException("The prefix cannot be null.");
		}
		// get the namespace url from the map
		String namespaceURI = namespaceMap.get(prefix);
		
		if (namespaceURI == null && !prefix.equals("")) {
			
			String warning =
				this.getClass().getCanonicalName() + " :The namespace prefix " + prefix + " has no matching namespace URI.";
		      logger.warn(warning);
		}
		return namespaceURI;
			
	}

	/**
	 * Mirrors getNamespaceURI, but the warning is logged with a newly created NullPointerException
	 * attached, so the log carries a stack trace of the calling path.
	 */
	public String getPrefix(String namespaceURI) {
		if (namespaceURI == null) {
			throw new IllegalArgumentException("The namespace uri cannot be null.");
		}
		// get the prefix from the map
		String prefix = namespaceMap.get(namespaceURI);
		if (prefix == null && !namespaceURI.equals("")) {
			
			String warning =
				this.getClass().getCanonicalName() + " :The namespaceURI " + namespaceURI + " has no matching prefix.";
			logger.warn(warning, new NullPointerException());
		}
		return prefix;
	}

	/**
	 * Returns null for every URI rather than an iterator.
	 */
	public Iterator<String> getPrefixes(String namespaceURI) {
		return null;
	}

	
	/**
	 * Runs once from the constructor. Entries are put in order, so for a key that is written twice
	 * the last put wins.
	 */
	private void initMap() {
		namespaceMap = new HashMap<String, String>();
		
		putBiDirectional("http://www.w3.org/2005/Atom", "atom");
		putBiDirectional("http://www.omg.org/bpmn20", "bpmn20");
		putBiDirectional("http://purl.org/dc/elements/1.1/", "dcterms");
		putBiDirectional("http://www.telelogic.com/rdm/doors-syntax", "doors");
		putBiDirectional("http://xmlns.com/foaf/0.1/", "foaf");
		putBiDirectional("http://www.w3.org/TR/REC-html40", "h");
		putBiDirectional("http://galbenia.net/xmlns/alm/rm/Actor/v0.1", "actor");
		putBiDirectional("http://galbenia.net/xmlns/alm/rm/Base/v0.1", "base");
		putBiDirectional("http://galbenia.net/xmlns/prod/jazz/calm/1.0/", "calm");
		putBiDirectional("http://galbenia.net/xmlns/alm/rm/Collection/v1.0/", "rrmCollection");
		putBiDirectional("http://galbenia.net/xmlns/prod/jazz/discovery/1.0/", "jd");
		putBiDirectional("http://galbenia.net/xmlns/indexing/v0.6", "jzindex");
		putBiDirectional("http://galbenia.net/xmlns/alm/rm/Part/v0.1", "part");
		putBiDirectional("http://galbenia.net/xmlns/properties/v0.6#", "prop");
		putBiDirectional("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "jp");
		// Repeats the earlier prop pair and leaves the same two entries; the repeated ref and
		// requirement pairs below likewise change nothing.
		putBiDirectional("http://galbenia.net/xmlns/properties/v0.6#", "prop");
		putBiDirectional("http://galbenia.net/xmlns/alm/rm/Reference/v0.1#", "ref");
		putBiDirectional("http://galbenia.net/xmlns/alm/rm/Requirement/v0.1", "requirement");
		putBiDirectional("http://galbenia.net/xmlns/alm/rm/RichText/v0.1", "rte");
		putBiDirectional("http://galbenia.net/xmlns/alm/rm/Reference/v0.1#", "ref");
		putBiDirectional("http://galbenia.net/xmlns/alm/rm/Requirement/v0.1", "requirement");
		putBiDirectional("http://galbenia.net/xmlns/alm/rm/ScreenFlow/v0.1", "flow");
		putBiDirectional("http://galbenia.net/xmlns/alm/rm/Sketch/v0.1", "sketch");
		putBiDirectional("http://galbenia.net/xmlns/alm/rm/Storyboard/v0.1", "story");
		putBiDirectional("http://galbenia.net/xmlns/alm/rm/UseCase/v0.1", "usecase");
		putBiDirectional("http://galbenia.net/xmlns/alm/rm/UseCaseDiagram/v0.1", "usecasecontext");
		putBiDirectional("http://galbenia.net/xmlns/alm/rm/UserInterface/v0.1", "ui");
		putBiDirectional("http://galbenia.net/xmlns/alm/rm/UserInterfaceDiagram/v0.1", "dgm");
		putBiDirectional("http://galbenia.net/xmlns/prod/jazz/jfs/1.0/", "jfs");
		putBiDirectional("http://galbenia.net/xmlns/v0.6", "jrs");
		putBiDirectional("http://www.eclipse.org/gmf/runtime/1.0.1/notation", "notation");
		putBiDirectional("http://open-services.net/xmlns/cm/1.0/", "oslc_cm");
		putBiDirectional("http://open-services.net/xmlns/discovery/1.0/", "oslc_disc");
		putBiDirectional("http://open-services.net/xmlns/qm/1.0/", "oslc_qm");
		putBiDirectional("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "rdf");
		// group and attribute share one URI. Both prefixes resolve to it, but the URI key ends up
		// mapped to attribute, because that put comes later.
		putBiDirectional("http://schema.ibm.com/rdm/2008/Attribute", "group");
		putBiDirectional("http://schema.ibm.com/rdm/2008/Attribute", "attribute");		
		
		putBiDirectional("http://com.ibm.rdm/navigation#","rrmNav");
		putBiDirectional("http://www.ibm.com/xmlns/rrm/1.0/","rrm");
		putBiDirectional("http://www.ibm.com/xmlns/rrm/resource/descriptor/1.0/", "rrmResDesc");
		putBiDirectional("http://www.ibm.com/xmlns/rrm/reviews/1.0/", "rrmReview");
		putBiDirectional("http://www.ibm.com/xmlns/rrm/savedfilters/1.0/", "rrmSavedFilters");
		
		putBiDirectional("http://www.w3.org/1999/xhtml", "xhtml");
		putBiDirectional("http://www.w3.org/XML/1998/namespace", "xml");
		putBiDirectional("http://www.w3.org/2000/xmlns/", "xmlns");
		putBiDirectional("http://www.w3.org/2001/XMLSchema", "xsd");
	}

	// registers both uri -> prefix and prefix -> uri in the same map
	private void putBiDirectional(String namespaceURI, String prefix) {
		namespaceMap.put(namespaceURI, prefix);
		namespaceMap.put(prefix, namespaceURI);	
	}

}
