/*
 * Indexed list of StorageSettings child elements wrapped as StorageSettingType; all four accessors
 * share that plural, capitalised name, so renaming it in one would break the rest.
 */
package com.ibm.rdm.sspt.SSPTProfile;

import com.ibm.etools.xmlschema.beans.ComplexType;

public class StorageSettingListType extends ComplexType
{
	public void setStorageSettings(int index, StorageSettingType storageSettings) {
		setElementValue(index, "StorageSettings", storageSettings);
	}
	public StorageSettingType getStorageSettings(int index) {
		return (StorageSettingType) getElementValue("StorageSettings", "StorageSettingType", index);
	}
	public int getStorageSettingsCount() {
		return sizeOfElement("StorageSettings");
	}
	public boolean removeStorageSettings(int index) {
		return removeElement(index, "StorageSettings");
	}
}
