package com.ibm.rdm.sspt.common.ssptConfig;

import com.ibm.etools.xmlschema.beans.ComplexType;

/**
 * Typed wrapper over the repeated "port" element of a server.
 */
public class PortListType extends ComplexType {

	//Property "port" accessor methods

	//Set the specified member of the "port" property
	public void setPort(int index, PortType aPort) {
		setElementValue(index, "port", aPort);
	}

	//Return the specified member of the "port" property
	public PortType getPort(int index) {
			// The type name must stay "PortType" or the cast below fails.
			return (PortType) getElementValue("port", "PortType", index);
	}

	//Return the number of "port" properties
	public int getPortCount() {
		return sizeOfElement("port");
	}

	//Remove the "port" property.
	public boolean removePort(int index) {
		return removeElement(index, "port");
	}

}
