/*
 * Wrapper bean holding a single fabric child typed as FabricConfigType, with set, get and remove
 * passed to ComplexType.
 */
package com.ibm.rdm.sspt.SSPTProfile;

import com.ibm.etools.xmlschema.beans.ComplexType;

public class FabricProfileType extends ComplexType
{
	public void setFabric(FabricConfigType fabric) {
		this.setElementValue("fabric", fabric);
	}
	public FabricConfigType getFabric() {
		return (FabricConfigType) this.getElementValue("fabric", "FabricConfigType");
	}
	public boolean removeFabric() {
		return removeElement("fabric");
	}
}
