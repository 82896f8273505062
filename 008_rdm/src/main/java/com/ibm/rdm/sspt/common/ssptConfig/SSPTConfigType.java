package com.ibm.rdm.sspt.common.ssptConfig;

import com.ibm.etools.xmlschema.beans.ComplexType;

/**
 * Root content: server, storage and fabric lists, each held as a single child element.
 */
public class SSPTConfigType extends ComplexType {

	//Property "serverList" accessor methods

	//Set the "serverList" property to the specified value.
	public void setServerList(ServerListType aServerList) {
		setElementValue( "serverList", aServerList);
	}

	//Return the "serverList" property.
	public ServerListType getServerList() {
			return (ServerListType) getElementValue("serverList", "ServerListType");
	}

	//Remove the "serverList" property.
	public boolean removeServerList() {
		return removeElement("serverList");
	}

	//Property "storageList" accessor methods

	//Set the "storageList" property to the specified value.
	public void setStorageList(StorageConfigType aStorageList) {
		setElementValue( "storageList", aStorageList);
	}

	//Return the "storageList" property.
	public StorageConfigType getStorageList() {
			// The type name must stay "StorageConfigType" or the cast below fails.
			return (StorageConfigType) getElementValue("storageList", "StorageConfigType");
	}

	//Remove the "storageList" property.
	public boolean removeStorageList() {
		return removeElement("storageList");
	}

	//Property "fabricList" accessor methods

	//Set the "fabricList" property to the specified value.
	public void setFabricList(FabricConfigType aFabricList) {
		setElementValue( "fabricList", aFabricList);
	}

	//Return the "fabricList" property.
	public FabricConfigType getFabricList() {
			// This "fabricList" holds a FabricConfigType, not the ConnectionListType of the same
			// name one level down.
			return (FabricConfigType) getElementValue("fabricList", "FabricConfigType");
	}

	//Remove the "fabricList" property.
	public boolean removeFabricList() {
		return removeElement("fabricList");
	}

}
