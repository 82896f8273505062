/*
 * Stand-in for com.ibm.juno.server.RestResponse of a REST/serialization framework,
 * which can't be had: the response of a REST call; the output set here (or returned by the REST
 * method) is written by the servlet after the method.
 */
package com.ibm.juno.server;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class RestResponse extends HttpServletResponseWrapper {

	private Object output;
	private boolean outputSet;

	RestResponse(HttpServletResponse res) {
		super(res);
	}

	/** Sets the object to write as the response body. */
	public RestResponse setOutput(Object output) {
		this.output = output;
		this.outputSet = true;
		return this;
	}

	public Object getOutput() {
		return output;
	}

	public boolean hasOutput() {
		return outputSet;
	}
}
