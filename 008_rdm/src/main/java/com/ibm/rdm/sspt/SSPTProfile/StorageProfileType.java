/*
 * Wrapper bean holding a single storage child typed as StorageConfigType, the storage counterpart
 * of FabricProfileType.
 */
package com.ibm.rdm.sspt.SSPTProfile;

import com.ibm.etools.xmlschema.beans.ComplexType;

public class StorageProfileType extends ComplexType
{
	public void setStorage(StorageConfigType storage) {
		this.setElementValue("storage", storage);
	}
	public StorageConfigType getStorage() {
		return (StorageConfigType) this.getElementValue("storage", "StorageConfigType");
	}
	public boolean removeStorage() {
		return removeElement("storage");
	}
}
