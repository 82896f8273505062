package com.ibm.rdm.repository.client.query.model.parameters;

import com.ibm.rdm.repository.client.query.model.QueryNamespace;

/**
 * Conditions on attribute group styles.
 */
public class AttributeGroupParameters {

	private AttributeGroupParameters() {
	}

	/**
	 * The styles with one of these namespaces.
	 */
	public static QueryParameter<String> newNamespaceParameter(String... namespaces) {
		// Uses uriValues false, so namespaces are written as quoted literals, not in angle
		// brackets.
		return new QueryParameter<String>(QueryNamespace.STYLE, "namespace", false).is(namespaces); //$NON-NLS-1$
	}
}
