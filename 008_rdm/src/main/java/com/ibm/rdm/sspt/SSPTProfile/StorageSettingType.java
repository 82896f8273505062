/*
 * Bean for one storage setting that holds only a string name child.
 */
package com.ibm.rdm.sspt.SSPTProfile;

import com.ibm.etools.xmlschema.beans.ComplexType;

public class StorageSettingType extends ComplexType
{
	public void setName(String value) {
		setElementValue("name", value);
	}
	public String getName() {
		return getElementValue("name");
	}
	public boolean removeName() {
		return removeElement("name");
	}
}
