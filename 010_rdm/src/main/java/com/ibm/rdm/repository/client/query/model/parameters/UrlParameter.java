package com.ibm.rdm.repository.client.query.model.parameters;

import com.ibm.rdm.repository.client.query.model.QueryNamespace;

/**
 * A condition whose values are resource URLs, written in angle brackets.
 */
public class UrlParameter extends QueryParameter<String> {

	public UrlParameter(QueryNamespace namespace, String id) {
		// Values are written as <url>, with no quoting or escaping.
		super(namespace, id, true);
	}
}
