/*
 * Stand-in for the model of the SOAP 1.1 envelope schema: the body of an envelope. A message body
 * holds one of a service request, a service response or a fault (see EnvelopePackage).
 */
package org.xmlsoap.schemas.soap.envelope;

import com.ibm.team.repository.common.transport.internal.services.Request;
import com.ibm.team.repository.common.transport.internal.services.Response;

public class Body {

	private Request request;
	private Response response;
	private Fault fault;

	public Request getRequest() {
		return request;
	}

	public void setRequest(Request request) {
		this.request = request;
	}

	public Response getResponse() {
		return response;
	}

	public void setResponse(Response response) {
		this.response = response;
	}

	public Fault getFault() {
		return fault;
	}

	public void setFault(Fault fault) {
		this.fault = fault;
	}
}
