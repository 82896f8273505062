/*
 * Stand-in for the model of the SOAP 1.1 envelope schema: a fault, the answer of a service call
 * that failed. The fault string carries the encoded exception; the extra data carries model
 * objects that belong to the exception (such as the data of a TeamRepositoryException), by name
 * (see EnvelopePackage).
 */
package org.xmlsoap.schemas.soap.envelope;

import org.eclipse.emf.common.util.BasicEMap;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EObject;

public class Fault {

	/** The fault code of a failure on the server. */
	public static final String SERVER_FAULT_CODE = "soapenv:Server"; //$NON-NLS-1$

	private String faultcode = SERVER_FAULT_CODE;
	private String faultstring;
	private String faultactor;
	private final EMap<String, EObject> extraData = new BasicEMap<String, EObject>();

	public String getFaultcode() {
		return faultcode;
	}

	public void setFaultcode(String faultcode) {
		this.faultcode = faultcode;
	}

	public String getFaultstring() {
		return faultstring;
	}

	public void setFaultstring(String faultstring) {
		this.faultstring = faultstring;
	}

	public String getFaultactor() {
		return faultactor;
	}

	public void setFaultactor(String faultactor) {
		this.faultactor = faultactor;
	}

	/** The model objects sent with the fault, by name; a live map. */
	public EMap<String, EObject> getExtraData() {
		return extraData;
	}
}
