package com.ibm.rdm.sspt.SSPTProfile;

import com.ibm.etools.xmlschema.beans.ComplexType;

/**
 * List of zones of a fabric, held as repeated "zone" elements.
 */
public class ZoneListType extends ComplexType
{
	/**
	 * Zones are addressed by their position among the zone elements; getZoneCount gives how many
	 * there are.
	 */
	public void setZone(int index, ZoneConfigType zone) {
		setElementValue(index, "zone", zone);
	}
	public ZoneConfigType getZone(int index) {
		// The second argument names the bean type that the element is read into.
		return (ZoneConfigType) getElementValue("zone", "ZoneConfigType", index);
	}
	/**
	 * Number of zone children.
	 */
	public int getZoneCount() {
		return sizeOfElement("zone");
	}
	public boolean removeZone(int index) {
		return removeElement(index, "zone");
	}
}
