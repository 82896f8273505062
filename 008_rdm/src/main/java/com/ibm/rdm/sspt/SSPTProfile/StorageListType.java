/*
 * Indexed list of StorageConfig child elements, each wrapped as StorageConfigType.
 */
package com.ibm.rdm.sspt.SSPTProfile;

import com.ibm.etools.xmlschema.beans.ComplexType;

public class StorageListType extends ComplexType
{
	/**
	 * The element name is the capitalised StorageConfig, and all four methods must use that same
	 * spelling.
	 */
	public void setStorageConfig(int index, StorageConfigType storageConfig) {
		setElementValue(index, "StorageConfig", storageConfig);
	}
	public StorageConfigType getStorageConfig(int index) {
		return (StorageConfigType) getElementValue("StorageConfig", "StorageConfigType", index);
	}
	public int getStorageConfigCount() {
		return sizeOfElement("StorageConfig");
	}
	public boolean removeStorageConfig(int index) {
		return removeElement(index, "StorageConfig");
	}
}
