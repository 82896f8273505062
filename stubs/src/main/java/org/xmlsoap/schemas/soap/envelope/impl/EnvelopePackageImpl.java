/*
 * Stand-in for the model of the SOAP 1.1 envelope schema: the package object, registered under
 * the envelope namespace when first used (see EnvelopePackage).
 */
package org.xmlsoap.schemas.soap.envelope.impl;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.xmlsoap.schemas.soap.envelope.EnvelopePackage;

public class EnvelopePackageImpl extends EPackageImpl implements EnvelopePackage {

	private static EnvelopePackageImpl instance;

	private EnvelopePackageImpl() {
		super(eNS_URI, org.eclipse.emf.ecore.EcoreFactory.eINSTANCE.createEFactory());
		setName(eNAME);
		setNsPrefix(eNS_PREFIX);
	}

	/** The package, made and registered under its namespace URI on the first call. */
	public static synchronized EnvelopePackage init() {
		if (instance == null) {
			Object registered = EPackage.Registry.INSTANCE.get(eNS_URI);
			if (registered instanceof EnvelopePackageImpl) {
				instance = (EnvelopePackageImpl) registered;
			} else {
				instance = new EnvelopePackageImpl();
				EPackage.Registry.INSTANCE.put(eNS_URI, instance);
			}
		}
		return instance;
	}
}
