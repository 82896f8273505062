/*
 * Typed view of a list of Fabric children, each set, read and removed by position, with the count
 * from sizeOfElement("Fabric").
 */
package com.ibm.rdm.sspt.fabric.fabricProfile;

import com.ibm.etools.xmlschema.beans.ComplexType;

public class Fabrics extends ComplexType {
	public void setFabric(int pos, Fabric value) {
		setElementValue(pos, "Fabric", value);
	}

	public Fabric getFabric(int pos) {
		return (Fabric) getElementValue("Fabric", "Fabric", pos);
	}

	public int getFabricCount() {
		return sizeOfElement("Fabric");
	}

	public boolean removeFabric(int pos) {
		return removeElement(pos, "Fabric");
	}

}
