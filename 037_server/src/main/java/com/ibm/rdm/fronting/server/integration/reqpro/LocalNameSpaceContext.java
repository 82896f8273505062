/*
 * Gives XPath a fixed table from namespace prefix to namespace URI. Any prefix not in the table
 * resolves to the empty string rather than failing. Only the prefix-to-URI direction is
 * implemented: both reverse lookups return null.
 */
package com.ibm.rdm.fronting.server.integration.reqpro;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

public class LocalNameSpaceContext implements NamespaceContext {

	public String getNamespaceURI(String prefix) {

		// A null prefix is rejected here; an empty prefix is allowed and goes through the chain
		// below.
		if (prefix == null)
			throw new IllegalArgumentException("No prefix provided!");

		// Branches are tested top to bottom and the first match returns. "actor" and "base" map to
		// the empty string, the same result as an unknown prefix.
		if (prefix.equals("actor")) {
			return "";
		} else if (prefix.equals("attribute")) {
			return "http://schema.ibm.com/rdm/2008/Attribute";
		} else if (prefix.equals("base")) {
			return "";
		} else if (prefix.equals("")) {
			return "http://www.w3.org/TR/REC-html40";
		} else if (prefix.equals("notation")) {
			return "http://www.eclipse.org/gmf/runtime/1.0.1/notation";
		} else if (prefix.equals("")) {
			return "http://com.ibm.rdm/navigation#";
		} else if (prefix.equals("")) {
			return "";
		} else if (prefix.equals("requirement")) {
			return "http://galbenia.net/xmlns/alm/rm/Requirement/v0.1";
		} else if (prefix.equals("")) {
			return "http://galbenia.net/xmlns/alm/rm/RichText/v0.1";
		} else if (prefix.equals("style")) {
			return "http://schema.ibm.com/rdm/2008/attribute/style";
		} else if (prefix.equals("")) {
			return "http://purl.org/dc/terms/";
		} else if (prefix.equals("usecase")) {
			return "http://galbenia.net/xmlns/alm/rm/UseCase/v0.1";
		} else if (prefix.equals("usecasecontext")) {
			return "http://galbenia.net/xmlns/alm/rm/UseCaseDiagram/v0.1";
		} else if (prefix.equals("")) {
			return "http://www.ibm.com/xmlns/prod/jazz/requirements/1.0/";
		} else if (prefix.equals("")) {
			return "http://www.w3.org/2000/01/rdf-schema#";
		} else {
			return "";
		}

	}

	// Dummy implementation
	public String getPrefix(String namespaceURI) {
		return null;
	}

	/**
	 * Returns null rather than an iterator, so callers must not iterate the result.
	 */
	public Iterator<String> getPrefixes(String namespaceURI) {
		return null;
	}
}
