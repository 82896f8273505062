package com.ibm.rdm.sspt.fabric.fabricProfile;

import com.ibm.etools.xmlschema.beans.Factory;

/**
 * Factory for the Fabrics document that the switch library returns for a fabric profile query.
 */
public class FabricsFactory extends Factory {
	/**
	 * createRoot makes the document root; createFabrics makes a Fabrics element that is not the
	 * root.
	 */
	public Fabrics createRoot(String nsURI) {
		return (Fabrics) createRootDOMFromComplexType("Fabrics", nsURI);
	}

	public Fabrics createFabrics(String nsURI) {
		return (Fabrics) createDOMElementFromComplexType("Fabrics", nsURI);
	}
}
