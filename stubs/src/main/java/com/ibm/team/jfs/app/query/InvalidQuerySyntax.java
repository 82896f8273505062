/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): a query that does not
 * follow the host's query syntax, or that the query service refused. It is an IOException: the
 * failure of the query exchange it ends.
 */
package com.ibm.team.jfs.app.query;

import java.io.IOException;

public class InvalidQuerySyntax extends IOException {

	private static final long serialVersionUID = 1L;

	public InvalidQuerySyntax(String message) {
		super(message);
	}
}
