package com.ibm.rdm.sspt.fabric.fabricProfile;

import com.ibm.etools.xmlschema.beans.ComplexType;

/**
 * A zone set: its name is an attribute and its members are repeated ZoneSetMember elements (zone names).
 */
public class ZoneSet extends ComplexType {
	/**
	 * Members are zone names kept as plain strings. pos indexes them in document order and
	 * getZoneSetMemberCount bounds it.
	 */
	public void setZoneSetMember(int pos, String value) {
		setElementValue(pos, "ZoneSetMember", value);
	}

	public String getZoneSetMember(int pos) {
		return getElementValue("ZoneSetMember", pos);
	}

	public int getZoneSetMemberCount() {
		return sizeOfElement("ZoneSetMember");
	}

	public boolean removeZoneSetMember(int pos) {
		return removeElement(pos, "ZoneSetMember");
	}

	public void setName(String value) {
		setAttributeValue("name", value);
	}

	public String getName() {
		return getAttributeValue("name");
	}

	public boolean removeName() {
		return removeAttribute("name");
	}
}
