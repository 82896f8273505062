/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): the request used an HTTP
 * method the resource doesn't allow (405).
 */
package com.ibm.team.jfs.app.http;

public class HttpMethodNotAllowedException extends JfsHttpException {

	private static final long serialVersionUID = 1L;

	public HttpMethodNotAllowedException() {
		super(405, "Method Not Allowed"); //$NON-NLS-1$
	}
}
