/*
 * Indexed list whose entries are logicalDevice child elements, exposed through LUN-named methods
 * and typed as LUNConfigType.
 */
package com.ibm.rdm.sspt.SSPTProfile;

import com.ibm.etools.xmlschema.beans.ComplexType;

public class LUNListType extends ComplexType
{
	/**
	 * Methods say LUN but read and write logicalDevice; changing the name in one method alone
	 * would stop the others finding it.
	 */
	public void setLUN(int index, LUNConfigType logicalDevice) {
		setElementValue(index, "logicalDevice", logicalDevice);
	}
	public LUNConfigType getLUN(int index) {
		return (LUNConfigType) getElementValue("logicalDevice", "LUNConfigType", index);
	}
	public int getLUNCount() {
		return sizeOfElement("logicalDevice");
	}
	public boolean removeLUN(int index) {
		return removeElement(index, "logicalDevice");
	}
}
