package com.ibm.rdm.repository.client.query.model.parameters;

import com.ibm.rdm.repository.client.query.model.QueryNamespace;

/**
 * A condition whose values are text, written as quoted literals.
 */
public class StringParameter extends QueryParameter<String> {

	public StringParameter(QueryNamespace namespace, String id) {
		super(namespace, id, false);
	}

	/**
	 * The text as it goes between the double quotes of a literal in the query: backslashes and
	 * double quotes escaped.
	 */
	public static String getValueForSparql(String value) {
		// Backslashes are escaped first, so the ones added for quotes are not doubled. For
		// example, a"b becomes a\"b. The value must not be null.
		return value.replace("\\", "\\\\").replace("\"", "\\\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
