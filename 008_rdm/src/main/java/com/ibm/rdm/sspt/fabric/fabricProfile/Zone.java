/*
 * Mixes two kinds of storage on one element: members go through ComplexType's indexed child
 * accessors as plain strings, while name and type use attribute accessors.
 */
package com.ibm.rdm.sspt.fabric.fabricProfile;

import com.ibm.etools.xmlschema.beans.ComplexType;

/**
 * A zone: its name and type are attributes and its members are repeated ZoneMember elements (port WWNs).
 */
public class Zone extends ComplexType {
	public void setZoneMember(int pos, String value) {
		setElementValue(pos, "ZoneMember", value);
	}

	public String getZoneMember(int pos) {
		return getElementValue("ZoneMember", pos);
	}

	public int getZoneMemberCount() {
		return sizeOfElement("ZoneMember");
	}

	public boolean removeZoneMember(int pos) {
		return removeElement(pos, "ZoneMember");
	}

	/**
	 * Stored as an attribute, so removeName drops only it and the ZoneMember children stay.
	 */
	public void setName(String value) {
		setAttributeValue("name", value);
	}

	public String getName() {
		return getAttributeValue("name");
	}

	public boolean removeName() {
		return removeAttribute("name");
	}

	/**
	 * No check is made on the value; any string is stored.
	 */
	public void setType(String value) {
		setAttributeValue("type", value);
	}

	public String getType() {
		return getAttributeValue("type");
	}

	public boolean removeType() {
		return removeAttribute("type");
	}
}
