package com.ibm.rdm.sspt.common.ssptConfig;

import com.ibm.etools.xmlschema.beans.ComplexType;

/**
 * Wraps the storage connection list under an element that is also named "storageList".
 */
public class StorageConfigType extends ComplexType {

	//Property "storageList" accessor methods

	//Set the "storageList" property to the specified value.
	public void setStorageList(ConnectionListType aStorageList) {
		setElementValue( "storageList", aStorageList);
	}

	//Return the "storageList" property.
	public ConnectionListType getStorageList() {
			// The type name must stay "ConnectionListType" or the cast below fails.
			return (ConnectionListType) getElementValue("storageList", "ConnectionListType");
	}

	//Remove the "storageList" property.
	public boolean removeStorageList() {
		return removeElement("storageList");
	}

}
