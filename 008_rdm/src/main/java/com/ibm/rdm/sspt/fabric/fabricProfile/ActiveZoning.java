/*
 * Typed view of an element with a repeated Zone child, addressed by position, and one ZoneSet
 * child. Each accessor passes the child name to the ComplexType element methods.
 */
package com.ibm.rdm.sspt.fabric.fabricProfile;

import com.ibm.etools.xmlschema.beans.ComplexType;

public class ActiveZoning extends ComplexType {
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
	public void setZoneSet(ZoneSet value) {
		setElementValue("ZoneSet", value);
	}

	public ZoneSet getZoneSet() {
		return (ZoneSet) getElementValue("ZoneSet", "ZoneSet");
	}

	public boolean removeZoneSet() {
		return removeElement("ZoneSet");
	}

}
