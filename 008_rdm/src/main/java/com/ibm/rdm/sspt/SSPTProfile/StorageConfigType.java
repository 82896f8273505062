/*
 * Bean for one storage system: five string children (name, type, serial number, status, host
 * group) and two typed lists, the LUN list and the storage settings list. Every accessor delegates
 * to ComplexType by element name, so these literals must match the schema element names exactly.
 */
package com.ibm.rdm.sspt.SSPTProfile;

import com.ibm.etools.xmlschema.beans.ComplexType;

public class StorageConfigType extends ComplexType
{
	public void setStorageName(String value) {
		setElementValue("storageName", value);
	}
	public String getStorageName() {
		return getElementValue("storageName");
	}
	public boolean removeStorageName() {
		return removeElement("storageName");
	}
	/**
	 * SSPTConstants names FAStT, iSCSI and CIM/SMIS as storage types, but no check against them is
	 * made in this class.
	 */
	public void setStorageType(String value) {
		setElementValue("storageType", value);
	}
	public String getStorageType() {
		return getElementValue("storageType");
	}
	public boolean removeStorageType() {
		return removeElement("storageType");
	}
	public void setStorageSN(String value) {
		setElementValue("storageSN", value);
	}
	public String getStorageSN() {
		return getElementValue("storageSN");
	}
	public boolean removeStorageSN() {
		return removeElement("storageSN");
	}
	public void setStorageStatus(String value) {
		setElementValue("storageStatus", value);
	}
	public String getStorageStatus() {
		return getElementValue("storageStatus");
	}
	public boolean removeStorageStatus() {
		return removeElement("storageStatus");
	}
	public void setHostGroup(String value) {
		setElementValue("hostGroup", value);
	}
	public String getHostGroup() {
		return getElementValue("hostGroup");
	}
	public boolean removeHostGroup() {
		return removeElement("hostGroup");
	}
	public void setLunList(LUNListType value) {
		this.setElementValue("lunList", value);
	}
	/**
	 * The list holds logicalDevice entries read as LUNConfigType through LUNListType.getLUN.
	 */
	public LUNListType getLunList() {
		return (LUNListType) this.getElementValue("lunList", "LUNListType");
	}
	public boolean removeLunList() {
		return removeElement("lunList");
	}
	/**
	 * The element is named storageSetting, singular, yet holds a StorageSettingListType whose
	 * entries are StorageSettings elements.
	 */
	public void setStorageSetting(StorageSettingListType value) {
		this.setElementValue("storageSetting", value);
	}
	public StorageSettingListType getStorageSetting() {
		return (StorageSettingListType) this.getElementValue("storageSetting", "StorageSettingListType");
	}
	public boolean removeStorageSetting() {
		return removeElement("storageSetting");
	}
}
