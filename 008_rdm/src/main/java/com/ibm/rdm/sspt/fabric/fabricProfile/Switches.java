/*
 * Exposes a repeated FCSwitch child as a positional list: set, read with a cast, counted and
 * removed by index through ComplexType.
 */
package com.ibm.rdm.sspt.fabric.fabricProfile;

import com.ibm.etools.xmlschema.beans.ComplexType;

/**
 * A positional list of the FCSwitch elements of one fabric.
 */
public class Switches extends ComplexType {
	public void setFCSwitch(int pos, FCSwitch value) {
		setElementValue(pos, "FCSwitch", value);
	}

	public FCSwitch getFCSwitch(int pos) {
		return (FCSwitch) getElementValue("FCSwitch", "FCSwitch", pos);
	}

	public int getFCSwitchCount() {
		return sizeOfElement("FCSwitch");
	}

	public boolean removeFCSwitch(int pos) {
		return removeElement(pos, "FCSwitch");
	}
}
