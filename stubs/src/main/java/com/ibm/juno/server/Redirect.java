/*
 * Stand-in for com.ibm.juno.server.Redirect of a REST/serialization framework,
 * which can't be had: returned by a REST method to send the client to another URI (302). A relative
 * URI is relative to the servlet, one starting with "/" to the servlet context.
 */
package com.ibm.juno.server;

import com.ibm.juno.core.utils.StringUtils;

public class Redirect {

	private final String uri;

	/** The URI may take arguments in {0} form. */
	public Redirect(String uri, Object... args) {
		this.uri = StringUtils.format(uri, args);
	}

	public String getURI() {
		return uri;
	}

	@Override
	public String toString() {
		return uri;
	}
}
