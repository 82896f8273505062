/*
 * Stand-in for the model of the SOAP 1.1 envelope schema: the envelope of a remote team service
 * message, holding its body (see EnvelopePackage).
 */
package org.xmlsoap.schemas.soap.envelope;

public class Envelope {

	private Body body;

	public Envelope() {
	}

	public Envelope(Body body) {
		this.body = body;
	}

	public Body getBody() {
		return body;
	}

	public void setBody(Body body) {
		this.body = body;
	}
}
