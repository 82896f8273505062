/*
 * Bean for the profile content: three string children (name, generation date, description), three
 * typed sections for the server, the storage list and the fabric list, and an orderDate attribute.
 * Child values go through the element accessors, while orderDate alone uses the attribute
 * accessors and is typed as java.util.Date.
 */
package com.ibm.rdm.sspt.SSPTProfile;

import com.ibm.etools.xmlschema.beans.ComplexType;

import java.util.Date;

public class SSPTProfileType extends ComplexType
{
	public void setProfileName(String value) {
		setElementValue("profileName", value);
	}
	public String getProfileName() {
		return getElementValue("profileName");
	}
	public boolean removeProfileName() {
		return removeElement("profileName");
	}
	/**
	 * generationDate is stored as a String, unlike the Date-typed orderDate attribute, so no
	 * conversion links the two.
	 */
	public void setGenerationDate(String value) {
		setElementValue("generationDate", value);
	}
	public String getGenerationDate() {
		return getElementValue("generationDate");
	}
	public boolean removeGenerationDate() {
		return removeElement("generationDate");
	}
	public void setProfileDescription(String value) {
		setElementValue("profileDescription", value);
	}
	public String getProfileDescription() {
		return getElementValue("profileDescription");
	}
	public boolean removeProfileDescription() {
		return removeElement("profileDescription");
	}
	public void setServerProfile(ServerProfileType value) {
		this.setElementValue("serverProfile", value);
	}
	/**
	 * Only one server section is held, while storage and fabric are lists, so a profile describes
	 * one server against many storage systems and fabrics.
	 */
	public ServerProfileType getServerProfile() {
		return (ServerProfileType) this.getElementValue("serverProfile", "ServerProfileType");
	}
	public boolean removeServerProfile() {
		return removeElement("serverProfile");
	}
	public void setStorageList(StorageListType value) {
		this.setElementValue("storageList", value);
	}
	public StorageListType getStorageList() {
		return (StorageListType) this.getElementValue("storageList", "StorageListType");
	}
	public boolean removeStorageList() {
		return removeElement("storageList");
	}
	public void setFabricList(FabricListType value) {
		this.setElementValue("fabricList", value);
	}
	public FabricListType getFabricList() {
		return (FabricListType) this.getElementValue("fabricList", "FabricListType");
	}
	public boolean removeFabricList() {
		return removeElement("fabricList");
	}
	public void setOrderDate(Date value) {
		setAttributeValue("orderDate", value);
	}
	public Date getOrderDate() {
		// Converted by the base getAttributeDateValue, so the attribute text must be in a form
		// that method parses.
		return getAttributeDateValue("orderDate");
	}
	public boolean removeOrderDate() {
		return removeAttribute("orderDate");
	}
}
