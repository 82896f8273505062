/*
 * Stand-in for the model of the SOAP 1.1 envelope schema (namespace
 * http://schemas.xmlsoap.org/soap/envelope/) that the remote team services wrap their requests,
 * responses and faults in. The package only names the namespace; the envelope parts are the plain
 * classes Envelope, Body and Fault, written and read by the team's WebServicesMarshaller.
 */
package org.xmlsoap.schemas.soap.envelope;

import org.eclipse.emf.ecore.EPackage;
import org.xmlsoap.schemas.soap.envelope.impl.EnvelopePackageImpl;

public interface EnvelopePackage extends EPackage {

	String eNAME = "envelope"; //$NON-NLS-1$

	String eNS_URI = "http://schemas.xmlsoap.org/soap/envelope/"; //$NON-NLS-1$

	String eNS_PREFIX = "soapenv"; //$NON-NLS-1$

	EnvelopePackage eINSTANCE = EnvelopePackageImpl.init();
}
