/*
 * Maps XML namespace prefixes to URIs, and URIs back to prefixes, through one shared table used by
 * the publish code. The table is filled once, when getInstance first builds the single instance,
 * and both lookups only read it after that. Each pair is stored twice in the same map, so either
 * lookup method accepts a prefix or a URI as its key. A lookup that finds nothing logs a warning
 * and returns null rather than failing.
 */
package com.ibm.rdm.fronting.server.services.publish.internal;

import com.ibm.rdm.fronting.server.common.IRRCNamespaceContext;
import com.ibm.rdm.fronting.server.common.query.DescribeQueryResultsParser;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements the namespace context used when resolving prefixed names; callers can reach it only
 * through getInstance because the constructor is private.
 */
public class PubRRCNamespaceContext implements IRRCNamespaceContext {
	
	/**
	 * Created by the first getInstance call and returned by every later call.
	 */
	private static PubRRCNamespaceContext INSTANCE = null;
	
	private static Log logger = LogFactory.getLog(DescribeQueryResultsParser.class);
	
	/**
	 * Fills the table during construction, so no lookup ever sees an empty map.
	 */
	private PubRRCNamespaceContext () {
		initMap();
	}
	
	public static PubRRCNamespaceContext getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new PubRRCNamespaceContext();
		}
		return INSTANCE;
	}
	
	/**
	 * Keys are prefixes and URIs alike: a prefix key yields its URI and a URI key yields its
	 * prefix, so "rdf" gives the RDF syntax URI and that URI gives "rdf".
	 */
	private HashMap<String, String>namespaceMap = null;
	
	/** 
	 * Below are additional namespace names for attributes
	 *  w3c schema:  http://www.w3.org/2001/XMLSchema  =  xsd
	 *           rdf: http://www.w3.org/1999/02/22-rdf-syntax-ns#   = rdf
	 *           schema.ibm.com: http://schema.ibm.com/rdm/2008/Attribute   = group
	 */

	public String getNamespaceURI( String prefix ) {
		// A null prefix is rejected outright; an empty prefix is looked up like any other key but
		// never triggers the warning below.
		if (null == prefix) {
			throw new IllegalArgumentException(
					"The prefix cannot be null.");
		}
		// Because the map also holds URI keys, passing a URI here returns its prefix rather than
		// null.
		String namespaceURI = namespaceMap.get(prefix);
		
		if ( (null == namespaceURI) && !prefix.equals("")) {
			String message = this.getClass().getCanonicalName() + " :The namespace prefix " + prefix + " has no matching namespace URI.";
			// The exception is created only to put the caller's stack trace in the log; it is
			// never thrown, and null is still returned.
			logger.warn(message, new NullPointerException());
		}

		return namespaceURI;
	}

	public String getPrefix( String namespaceURI ) {
		if (null == namespaceURI) {
			throw new IllegalArgumentException(
					"The namespace uri cannot be null.");
		}
		// Uses the same table as getNamespaceURI, so passing a prefix here returns its URI.
		String prefix = namespaceMap.get(namespaceURI);
		
		// As in getNamespaceURI, empty input returns null without a warning.
		if ((null == prefix) && !namespaceURI.equals("")){
			String message = this.getClass().getCanonicalName() + " :The namespaceURI " + namespaceURI + " has no matching prefix.";
			logger.warn(message, new NullPointerException());
		}
		
		return prefix;
	}

	public Iterator<String> getPrefixes( String namespaceURI ) {
		return null;
	}

	/**
	 * Each putBiDirectional call overwrites any entry with the same key, so order matters when one
	 * URI is listed with two different prefixes.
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
		// Repeats an earlier pair; putting the same two entries again leaves the map unchanged,
		// and the same holds for the repeated ref and req pairs below.
		putBiDirectional("http://galbenia.net/xmlns/properties/v0.6#", "prop");
		putBiDirectional("http://galbenia.net/xmlns/alm/rm/Reference/v0.1#", "ref");
		putBiDirectional("http://galbenia.net/xmlns/alm/rm/Requirement/v0.1", "req");
		putBiDirectional("http://galbenia.net/xmlns/alm/rm/RichText/v0.1", "rte");
		putBiDirectional("http://galbenia.net/xmlns/alm/rm/Reference/v0.1#", "ref");
		putBiDirectional("http://galbenia.net/xmlns/alm/rm/Requirement/v0.1", "req");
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
		putBiDirectional("http://schema.ibm.com/rdm/2008/Attribute", "group");
		// Same URI as the previous line: both "group" and "attribute" resolve to that URI, but the
		// URI now resolves only to "attribute" because this put comes last.
		putBiDirectional("http://schema.ibm.com/rdm/2008/Attribute", "attribute");
		putBiDirectional("http://com.ibm.rdm/navigation#", "rrmNav");
		putBiDirectional("http://www.ibm.com/xmlns/rrm/1.0/", "rrm");
		putBiDirectional("http://www.ibm.com/xmlns/rrm/resource/descriptor/1.0/", "rrmResDesc");
		putBiDirectional("http://www.ibm.com/xmlns/rrm/reviews/1.0/", "rrmReview");
		putBiDirectional("http://www.ibm.com/xmlns/rrm/savedfilters/1.0/", "rrmSavedFilters");

		putBiDirectional("http://www.w3.org/1999/xhtml", "xhtml");
		putBiDirectional("http://www.w3.org/XML/1998/namespace", "xml");
		putBiDirectional("http://www.w3.org/2000/xmlns/", "xmlns");
		putBiDirectional("http://www.w3.org/2001/XMLSchema", "xsd");
	}

	/**
	 * Stores the pair in both directions; a later call with the same URI or prefix replaces the
	 * earlier value for that key.
	 */
	private void putBiDirectional(String namespaceURI, String prefix) {
		namespaceMap.put(namespaceURI, prefix);
		namespaceMap.put(prefix, namespaceURI);
	}
	
}
