/*
 * Bean for one zone: string zoneName and zoneType children and a zoneMembers child listing member
 * ports as a PortListType.
 */
package com.ibm.rdm.sspt.SSPTProfile;

import com.ibm.etools.xmlschema.beans.ComplexType;

public class ZoneConfigType extends ComplexType
{
	public void setZoneName(String value) {
		setElementValue("zoneName", value);
	}
	public String getZoneName() {
		return getElementValue("zoneName");
	}
	public boolean removeZoneName() {
		return removeElement("zoneName");
	}
	public void setZoneType(String value) {
		setElementValue("zoneType", value);
	}
	public String getZoneType() {
		return getElementValue("zoneType");
	}
	public boolean removeZoneType() {
		return removeElement("zoneType");
	}
	/**
	 * Members reuse the port bean, so each is identified by the same name, type, WWPN and WWNN
	 * fields as a server port.
	 */
	public void setZoneMembers(PortListType value) {
		this.setElementValue("zoneMembers", value);
	}
	public PortListType getZoneMembers() {
		return (PortListType) this.getElementValue("zoneMembers", "PortListType");
	}
	public boolean removeZoneMembers() {
		return removeElement("zoneMembers");
	}
}
