package com.ibm.rdm.repository.client.query;

/**
 * A condition the server is not asked about: it adds nothing to the query and filters the
 * results on the client instead.
 */
public abstract class VirtualParameter extends QueryParameter<String> {

	public VirtualParameter(String id) {
		super(id);
	}

	public boolean canExecuteUriQuery() {
		// It adds nothing to the query, so it never keeps a query from going out as a URI query.
		return true;
	}

	public void appendTo(StringBuffer query) {
	}

	protected String evaluateXQuery() {
		return null;
	}

	protected abstract void filterResults(ResultSet results);
}
