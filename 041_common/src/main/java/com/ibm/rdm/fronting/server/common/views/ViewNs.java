/*
 * Keeps one static table that maps namespace prefixes to namespace URIs, shared by every caller in
 * the process. initialise(server) fills the table and must run first: until then, getPrefixes
 * returns an empty list, getNamespace returns null and toPrefixForm returns its input unchanged.
 * The other methods read the same table and turn it into different outputs: prefix settings on a
 * Jena Model, the opening tag of an RDF/XML document, or a block of SPARQL PREFIX lines. The last
 * two sort the prefixes alphabetically, so their output does not depend on HashMap order.
 */
package com.ibm.rdm.fronting.server.common.views;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewNs {
	/**
	 * Null until initialise runs, and replaced on each later call.
	 */
	public static String SERVER;
	public static final String TYPES_NAMESPACE_PREFIX = "rt";
	/**
	 * Derived from SERVER by initialise, so it reflects the server passed on the most recent call.
	 */
	public static String TYPES_NAMESPACE;
	private static final String XSD_NAMESPACE_PREFIX = XmlNamespaces.Xsd
			.getPrefix();
	private static final String XSD_NAMESPACE = XmlNamespaces.Xsd.getURL();
	private static final String RQL_NAMESPACE_PREFIX = XmlNamespaces.Rql
			.getPrefix();
	private static final String RQL_NAMESPACE = XmlNamespaces.Rql.getURL();
	private static final String RESULT_NAMESPACE_PREFIX = XmlNamespaces.RqlResult
			.getPrefix();
	private static final String RESULT_NAMESPACE = XmlNamespaces.RqlResult
			.getURL();
	public static final String DC_TERMS_NAMESPACE_PREFIX = XmlNamespaces.DcTerms
			.getPrefix();
	public static final String DC_TERMS_NAMESPACE = XmlNamespaces.DcTerms
			.getURL();
	private static final String OWL_NAMESPACE_PREFIX = XmlNamespaces.OWL
			.getPrefix();
	private static final String OWL_NAMESPACE = XmlNamespaces.OWL.getURL();
	public static final String RM_NAMESPACE_PREFIX = XmlNamespaces.RRS30
			.getPrefix();
	public static final String RM_NAMESPACE = XmlNamespaces.RRS30.getURL();
	public static final String RM_TYPES_NAMESPACE_PREFIX = XmlNamespaces.RRS30Types
			.getPrefix();
	public static final String RM_TYPES_NAMESPACE = XmlNamespaces.RRS30Types
			.getURL();
	public static final String RDF_NAMESPACE_PREFIX = XmlNamespaces.Rdf
			.getPrefix();
	public static final String RDF_NAMESPACE = XmlNamespaces.Rdf.getURL();
	public static final String RDFS_NAMESPACE_PREFIX = XmlNamespaces.Rdfs
			.getPrefix();
	public static final String RDFS_NAMESPACE = XmlNamespaces.Rdfs.getURL();

	private static final String NAV_NAMESPACE_PREFIX = XmlNamespaces.RRMNavigation
			.getPrefix();
	private static final String NAV_NAMESPACE = XmlNamespaces.RRMNavigation
			.getURL();

	private static final String JFS_NAMESPACE_PREFIX = XmlNamespaces.Jfs
			.getPrefix();
	private static final String JFS_NAMESPACE = XmlNamespaces.Jfs.getURL();

	private static final String RRM_COLLECTION_NAMESPACE_PREFIX = XmlNamespaces.RRMCollection
			.getPrefix();
	private static final String RRM_COLLECTION_NAMESPACE = XmlNamespaces.RRMCollection
			.getURL();

	private static final String RRM_CLIENTDATA_NAMESPACE_PREFIX = XmlNamespaces.RRMViewData
			.getPrefix();
	private static final String RRM_CLIENTDATA_NAMESPACE = XmlNamespaces.RRMViewData
			.getURL();
	
	public static final String OSLC_NAMESPACE_PREFIX = XmlNamespaces.OSLC_Core
			.getPrefix();
	public static final String OSLC_NAMESPACE = XmlNamespaces.OSLC_Core.getURL();
	
	public static final String OSLC_RM_20_NAMESPACE_PREFIX = XmlNamespaces.OSLC_RM_20
			.getPrefix();
	public static final String OSLC_RM_20_NAMESPACE = XmlNamespaces.OSLC_RM_20.getURL();

	/**
	 * Written only through ns(). A prefix that is registered again keeps only its latest
	 * namespace.
	 */
	private static Map<String, String> _map = new HashMap<String, String>();

	public static void initialise(String server) {
		SERVER = server;
		// With server value s, this namespace is s + "/types/", so toPrefixForm turns s +
		// "/types/Foo" into "rt:Foo".
		TYPES_NAMESPACE = SERVER + "/types/";
		ns(XSD_NAMESPACE_PREFIX, XSD_NAMESPACE);
		ns(RQL_NAMESPACE_PREFIX, RQL_NAMESPACE);
		ns(RESULT_NAMESPACE_PREFIX, RESULT_NAMESPACE);
		ns(DC_TERMS_NAMESPACE_PREFIX, DC_TERMS_NAMESPACE);
		ns(OWL_NAMESPACE_PREFIX, OWL_NAMESPACE);
		ns(RM_NAMESPACE_PREFIX, RM_NAMESPACE);
		ns(RM_TYPES_NAMESPACE_PREFIX, RM_TYPES_NAMESPACE);
		ns(RDF_NAMESPACE_PREFIX, RDF_NAMESPACE);
		ns(RDFS_NAMESPACE_PREFIX, RDFS_NAMESPACE);
		ns(TYPES_NAMESPACE_PREFIX, TYPES_NAMESPACE);
		ns(NAV_NAMESPACE_PREFIX, NAV_NAMESPACE);
		ns(JFS_NAMESPACE_PREFIX, JFS_NAMESPACE);
		ns(RRM_COLLECTION_NAMESPACE_PREFIX, RRM_COLLECTION_NAMESPACE);
		ns(RRM_CLIENTDATA_NAMESPACE_PREFIX, RRM_CLIENTDATA_NAMESPACE);
		ns(OSLC_NAMESPACE_PREFIX, OSLC_NAMESPACE);
		ns(OSLC_RM_20_NAMESPACE_PREFIX, OSLC_RM_20_NAMESPACE);
	}

	/**
	 * Returns a new sorted copy of the keys, so callers may change it without touching the table.
	 */
	public static List<String> getPrefixes() {
		List<String> rv = new ArrayList<String>(_map.keySet());
		Collections.sort(rv);
		return rv;
	}

	/**
	 * Pushes every registered mapping onto the given model. Prefixes already set on the model
	 * under the same name are overwritten.
	 */
	public static void setPrefixes(Model model) {
		for (Map.Entry<String, String> entry : _map.entrySet()) {
			String prefix = entry.getKey();
			String ns = entry.getValue();
			model.setNsPrefix(prefix, ns);
		}
	}

	public static String getNamespace(String prefix) {
		return _map.get(prefix);
	}

	private static void ns(String prefix, String namespace) {
		_map.put(prefix, namespace);
	}

	/**
	 * Checks each registered namespace in turn and rewrites the first one that begins the string.
	 * If the string begins with more than one registered namespace, HashMap iteration order
	 * decides which one is used. A string that matches none is returned as it was given.
	 */
	public static String toPrefixForm(String string) {
		for (Map.Entry<String, String> entry : _map.entrySet()) {
			String prefix = entry.getKey();
			String ns = entry.getValue();
			if (string.startsWith(ns)) {
				// return prefixed ns
				return prefix + ":" + string.substring(ns.length());
			}
		}
		return string;
	}

	/**
	 * Builds only the opening rdf:RDF tag, with one xmlns declaration per prefix in sorted order.
	 * The matching close tag is left to the caller.
	 */
	public static String getRdfElement(String base) {
		StringBuilder sb = new StringBuilder();
		sb.append("<rdf:RDF\n");
		// A null base leaves out the xml:base attribute entirely.
		if (base != null) {
			sb.append(" xml:base=\"" + base + "\"\n");
		}
		List<String> prefixes = getPrefixes();
		for (String prefix : prefixes) {
			String ns = getNamespace(prefix);
			sb.append(" xmlns:" + prefix + "=\"" + ns + "\"\n");
		}
		sb.append(">\n");
		return sb.toString();
	}

	/**
	 * Emits one "PREFIX p:<ns>" line per registered prefix in sorted order, ready to put at the
	 * head of a SPARQL query. The result is empty before initialise.
	 */
	public static String getPrefixBlock() {
		StringBuilder sb = new StringBuilder();
		List<String> prefixes = getPrefixes();
		for (String prefix : prefixes) {
			String ns = getNamespace(prefix);
			sb.append("PREFIX " + prefix + ":<" + ns + ">\n");
		}
		return sb.toString();
	}
}
