/*
 * Like ActiveZoning, except that both Zone and ZoneSet children repeat. Each is set, read and
 * removed by position, and its count comes from sizeOfElement with the same child name.
 */
package com.ibm.rdm.sspt.fabric.fabricProfile;

import com.ibm.etools.xmlschema.beans.ComplexType;

public class ConfiguredZoning extends ComplexType {
	public void setZone(int pos, Zone value) {
		setElementValue(pos, "Zone", value);
	}

	public Zone getZone(int pos) {
		return (Zone) getElementValue("Zone", "Zone", pos);
	}

	public int getZoneCount() {
		return sizeOfElement("Zone");
	}

	public boolean removeZone(int pos) {
		return removeElement(pos, "Zone");
	}
	public void setZoneSet(int pos, ZoneSet value) {
		setElementValue(pos, "ZoneSet", value);
	}

	public ZoneSet getZoneSet(int pos) {
		return (ZoneSet) getElementValue("ZoneSet", "ZoneSet", pos);
	}

	public int getZoneSetCount() {
		return sizeOfElement("ZoneSet");
	}

	public boolean removeZoneSet(int pos) {
		return removeElement(pos, "ZoneSet");
	}

}
