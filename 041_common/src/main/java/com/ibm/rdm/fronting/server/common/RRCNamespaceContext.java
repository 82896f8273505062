package com.ibm.rdm.fronting.server.common;

import com.ibm.rdm.fronting.server.common.query.DescribeQueryResultsParser;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Resolves namespace prefixes to URIs and namespace URIs to prefixes.
 */
public class RRCNamespaceContext implements IRRCNamespaceContext {

	/**
	 * Holds the single shared instance, created lazily on the first call to getInstance().
	 */
	private static RRCNamespaceContext INSTANCE = null; 
	private static Log logger =  LogFactory.getLog(DescribeQueryResultsParser.class);
	
	// Maps each namespace URI to its prefix and each prefix to its namespace URI.
	private HashMap<String,String> namespaceMap = null;
	

	/**
	 * Private so that instances come only through getInstance(); the map is filled once here and
	 * never changed afterwards.
	 */
	private RRCNamespaceContext() {
		initMap();
	}

	/**
	 * The null check and assignment are not synchronized, so two threads calling this at the same
	 * moment may each build their own instance.
	 */
	public static RRCNamespaceContext getInstance(){
		if ( INSTANCE == null ){
			INSTANCE = new RRCNamespaceContext();
		}
		return INSTANCE;
	}

	public String getNamespaceURI(String namespacePrefix) {

	    if (namespacePrefix == null) {
	      // Per the JavaDoc for the NamespaceContext interface, "This must not be null."
	      // The Javax implementation throws an IllegalArgumentException.
	      throw new IllegalArgumentException("The prefix cannot be null.");
	    }
		String namespaceURI = namespaceMap.get(namespacePrefix);

	
		// The empty prefix is left out of the warning; it has no entry and returns null without
		// logging.
		if ( (namespaceURI == null) && ! namespacePrefix.equals("") ){
			// Give diagnostic feedback if an unrecognized xml namespace prefix was passed in.
			// Failure to match a prefix is not necessarily an error. For example, the query executed may 
			// be an XPath used to summarize result properties. In that case, the prefix is used to rename the 
			// property qname and might not correspond to a standard namespace. 
			String message = getClass().getCanonicalName() + " :The namespace prefix " + namespacePrefix +  " has no matching namespace URI.";
			logger.warn(message, 
					new NullPointerException() // record the trace back to help diagnose the source of the error in the logs
			);
		}
		// May be null when the prefix is unknown; callers must handle that.
		return namespaceURI;
	}

	public String getPrefix(String namespaceURI) {
		
	    if (namespaceURI == null) {
	        // Per the JavaDoc for the NamespaceContext interface, "This must not be null."
	        // The Javax implementation throws an IllegalArgumentException.
	        throw new IllegalArgumentException("The namespace uri cannot be null.");
	    }
		// Because the map is shared, passing a prefix here returns its URI, for example "rdf"
		// yields the RDF namespace URI.
		String prefix = namespaceMap.get(namespaceURI);
		
		// As with prefixes, the empty URI returns null without a warning.
		if ( (prefix == null) && ! namespaceURI.equals("") ) {
			String message = getClass().getCanonicalName() + " :The namespaceURI " + namespaceURI + " has no matching prefix.";
			// Give diagnostic feedback if an unrecognized xml namespace URI was passed in.
			logger.warn(message,
					new NullPointerException() // record the trace back to help diagnose the source of the error in the logs
			);
			
		}
		return prefix;
	}

	/**
	 * Always returns null, never an iterator.
	 */
	public Iterator getPrefixes(String namespaceURI) {
		return null;
	}

	/**
	 * namespace mappings.
	 */
	private void initMap(){
		
		// Entry order matters: a later call overwrites any key an earlier call already used, so
		// the last mapping for a URI or prefix wins.
		namespaceMap = new HashMap<String,String>();
		
		putBiDirectional(XmlNamespaces.Atom.getURL(),XmlNamespaces.Atom.getPrefix());
		putBiDirectional("http://www.omg.org/bpmn20",								"bpmn20");	
		putBiDirectional(XmlNamespaces.Dc.getURL(),XmlNamespaces.Dc.getPrefix());
		putBiDirectional(XmlNamespaces.DcTerms.getURL(),XmlNamespaces.DcTerms.getPrefix());
		putBiDirectional("http://www.telelogic.com/rdm/doors-syntax",				"doors");
		putBiDirectional(XmlNamespaces.Foaf.getURL(),XmlNamespaces.Foaf.getPrefix());
		putBiDirectional(XmlNamespaces.Html40.getURL(),XmlNamespaces.Html40.getPrefix());
		
		//CLM Namespaces
		putBiDirectional("http://galbenia.net/xmlns/alm/rm/Actor/v0.1",					"actor");
		// The prefix "base" is also a key, so getNamespaceURI("base") and getPrefix("base") share
		// one entry with its URI.
		putBiDirectional("http://galbenia.net/xmlns/alm/rm/Base/v0.1",					"base");
		putBiDirectional("http://galbenia.net/xmlns/prod/jazz/calm/1.0/",				"calm");
		putBiDirectional("http://galbenia.net/xmlns/alm/rm/Collection/v1.0/",			"rrmCollection");
		putBiDirectional("http://galbenia.net/xmlns/prod/jazz/discovery/1.0/",			"jd");
		putBiDirectional("http://galbenia.net/xmlns/indexing/v0.6",						"jzindex");
		putBiDirectional("http://galbenia.net/xmlns/alm/rm/Part/v0.1",					"part");
		putBiDirectional("http://galbenia.net/xmlns/properties/v0.6#",					"prop");
		putBiDirectional("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/",		"jp");
		putBiDirectional("http://galbenia.net/xmlns/prod/jazz/process/0.6/",			"jp06");	
		// Repeats the "prop" mapping above, so the second put simply rewrites the same two
		// entries.
		putBiDirectional("http://galbenia.net/xmlns/properties/v0.6#",					"prop");	
		putBiDirectional("http://galbenia.net/xmlns/alm/rm/Reference/v0.1#",			"ref");	
		putBiDirectional("http://galbenia.net/xmlns/alm/rm/Requirement/v0.1",			"requirement");	
		putBiDirectional("http://galbenia.net/xmlns/alm/rm/RichText/v0.1",				"rte");	
		putBiDirectional("http://galbenia.net/xmlns/alm/rm/ScreenFlow/v0.1",			"flow");	
		putBiDirectional("http://galbenia.net/xmlns/alm/rm/Sketch/v0.1",				"sketch");	
		putBiDirectional("http://galbenia.net/xmlns/alm/rm/Storyboard/v0.1",			"story");	
		putBiDirectional("http://galbenia.net/xmlns/alm/rm/UseCase/v0.1",				"usecase");	
		putBiDirectional("http://galbenia.net/xmlns/alm/rm/UseCaseDiagram/v0.1",		"usecasecontext");	
		putBiDirectional("http://galbenia.net/xmlns/alm/rm/UserInterface/v0.1",			"ui");	
		putBiDirectional("http://galbenia.net/xmlns/alm/rm/UserInterfaceDiagram/v0.1",	"dgm");	
		// "jfs" maps to this presentation-era URI here, not to the Jfs constant's URI, so this
		// class and XmlNamespaces give different URIs for "jfs".
		putBiDirectional("http://galbenia.net/xmlns/prod/jazz/jfs/1.0/",				"jfs");
		putBiDirectional("http://galbenia.net/xmlns/v0.6",								"jrs");	
		putBiDirectional("http://www.eclipse.org/gmf/runtime/1.0.1/notation",		"notation");	
		putBiDirectional("http://galbenia.net/xmlns/alm/rm/datasource/v0.1",			"ds");	
		putBiDirectional("http://open-services.net/xmlns/cm/1.0/",					"oslc_cm");
		putBiDirectional("http://open-services.net/xmlns/discovery/1.0/",			"oslc_disc");
		putBiDirectional("http://open-services.net/xmlns/qm/1.0/",					"oslc_qm");
		putBiDirectional("http://www.w3.org/2002/07/owl#",							"owl");
		putBiDirectional("http://www.w3.org/1999/02/22-rdf-syntax-ns#",				"rdf");
		
		//Added for RRM attribute services
		putBiDirectional("http://schema.ibm.com/rdm/2008/Attribute",				"group");
		// Both prefixes map to the same URI, so getPrefix for this URI returns "attribute", the
		// later one, while "group" still resolves to the URI.
		putBiDirectional("http://schema.ibm.com/rdm/2008/Attribute",				"attribute");
		putBiDirectional("http://com.ibm.rdm/navigation#",	   						"rrmNav");
	    
		
		// Add mappings of prefixes for RRC schemas
		putBiDirectional(XmlNamespaces.RRMBase.getURL(),XmlNamespaces.RRMBase.getPrefix());
		putBiDirectional(XmlNamespaces.RRMResourceDescriptor.getURL(),XmlNamespaces.RRMResourceDescriptor.getPrefix());
		putBiDirectional(XmlNamespaces.RRMReviews.getURL(),XmlNamespaces.RRMReviews.getPrefix());
		putBiDirectional(XmlNamespaces.RRMSavedFilters.getURL(),XmlNamespaces.RRMSavedFilters.getPrefix());
		putBiDirectional(XmlNamespaces.XHTML.getURL(), XmlNamespaces.XHTML.getPrefix());
		// The standard xml and xmlns bindings are entered here explicitly, like any other mapping.
		putBiDirectional("http://www.w3.org/XML/1998/namespace", "xml");
		putBiDirectional("http://www.w3.org/2000/xmlns/", "xmlns");
		// This URI has no trailing "#", unlike the Xsd constant in XmlNamespaces, so the two are
		// separate keys.
		putBiDirectional("http://www.w3.org/2001/XMLSchema", "xsd");

		
	}

	/**
	 * @param namespace
	 * @param prefix
	 */
	private void putBiDirectional(String namespace, String prefix) {
		// Writes both directions; a prefix spelled the same as some URI would overwrite that URI's
		// entry.
		namespaceMap.put(namespace, prefix);
		namespaceMap.put(prefix, namespace);
	}

	

}
