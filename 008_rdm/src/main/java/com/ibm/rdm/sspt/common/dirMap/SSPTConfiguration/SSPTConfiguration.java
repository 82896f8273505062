package com.ibm.rdm.sspt.common.dirMap.SSPTConfiguration;

import com.ibm.etools.xmlschema.beans.ComplexType;

/**
 * Root of the switch and storage configuration document that XMLConfiguration builds: the
 * fabricList and storageList children each hold a list of connections.
 */
public class SSPTConfiguration extends ComplexType {

	//Set the "fabricList" property to the specified value.
	public void setFabricList(ConnectionListType aFabricList) {
		setElementValue("fabricList", aFabricList);
	}

	//Return the "fabricList" property.
	public ConnectionListType getFabricList() {
		// Read as ConnectionListType, the same bean as storageList. EasyPlugin turns each
		// connection here into a Switch.
		return (ConnectionListType) getElementValue("fabricList", "ConnectionListType");
	}

	//Remove the "fabricList" property.
	public boolean removeFabricList() {
		return removeElement("fabricList");
	}

	//Set the "storageList" property to the specified value.
	public void setStorageList(ConnectionListType aStorageList) {
		setElementValue("storageList", aStorageList);
	}

	//Return the "storageList" property.
	public ConnectionListType getStorageList() {
		// EasyPlugin turns each connection here into a StorageConnection, which also keeps the
		// name and the second address.
		return (ConnectionListType) getElementValue("storageList", "ConnectionListType");
	}

	//Remove the "storageList" property.
	public boolean removeStorageList() {
		return removeElement("storageList");
	}
}
