/*
 * Indexed list of fabricConfig child elements wrapped as FabricConfigType; it extends
 * FabricConfigType, so a list also carries the single-fabric accessors.
 */
package com.ibm.rdm.sspt.SSPTProfile;

public class FabricListType extends FabricConfigType
{
	public void setFabricConfig(int index, FabricConfigType fabricConfig) {
		setElementValue(index, "fabricConfig", fabricConfig);
	}
	public FabricConfigType getFabricConfig(int index) {
		// The index picks among the repeated fabricConfig children counted by
		// getFabricConfigCount.
		return (FabricConfigType) getElementValue("fabricConfig", "FabricConfigType", index);
	}
	public int getFabricConfigCount() {
		return sizeOfElement("fabricConfig");
	}
	public boolean removeFabricConfig(int index) {
		return removeElement(index, "fabricConfig");
	}
}
