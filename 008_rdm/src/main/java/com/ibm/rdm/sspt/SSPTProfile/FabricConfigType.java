/*
 * Bean for one fabric element of the schema document; each property maps to a child element by
 * name, and the ComplexType base reads, writes and removes it. Name, IP and type are plain
 * strings, while zoneList and nameServer are typed child beans looked up by schema type name.
 */
package com.ibm.rdm.sspt.SSPTProfile;

import com.ibm.etools.xmlschema.beans.ComplexType;

public class FabricConfigType extends ComplexType
{
	public void setFabricName(String value) {
		setElementValue("fabricName", value);
	}
	public String getFabricName() {
		return getElementValue("fabricName");
	}
	public boolean removeFabricName() {
		return removeElement("fabricName");
	}
	/**
	 * The IP is kept as a String, so no address format is checked in this class.
	 */
	public void setFabricIP(String value) {
		setElementValue("fabricIP", value);
	}
	public String getFabricIP() {
		return getElementValue("fabricIP");
	}
	public boolean removeFabricIP() {
		return removeElement("fabricIP");
	}
	public void setFabricType(String value) {
		setElementValue("fabricType", value);
	}
	public String getFabricType() {
		return getElementValue("fabricType");
	}
	public boolean removeFabricType() {
		return removeElement("fabricType");
	}
	public void setZoneList(ZoneListType zoneList) {
		this.setElementValue("zoneList", zoneList);
	}
	public ZoneListType getZoneList() {
		// The second argument names the schema type, and the cast needs the element built for
		// ZoneListType to be a ZoneListType bean.
		return (ZoneListType) this.getElementValue("zoneList", "ZoneListType");
	}
	public boolean removeZoneList() {
		return removeElement("zoneList");
	}
	public void setNameServer(PortListType nameServer) {
		this.setElementValue("nameServer", nameServer);
	}
	public PortListType getNameServer() {
		// The name server reuses PortListType, so its entries are ordinary port beans with name,
		// type, WWPN and WWNN.
		return (PortListType) this.getElementValue("nameServer", "PortListType");
	}
	public boolean removeNameServer() {
		return removeElement("nameServer");
	}
}
