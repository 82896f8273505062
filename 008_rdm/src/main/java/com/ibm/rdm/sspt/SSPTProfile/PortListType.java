/*
 * Indexed list of port child elements, each wrapped as a PortType bean; the count is the number of
 * port elements present.
 */
package com.ibm.rdm.sspt.SSPTProfile;

import com.ibm.etools.xmlschema.beans.ComplexType;

public class PortListType extends ComplexType
{
	public void setPort(int index, PortType port) {
		setElementValue(index, "port", port);
	}
	public PortType getPort(int index) {
		return (PortType) getElementValue("port", "PortType", index);
	}
	public int getPortCount() {
		return sizeOfElement("port");
	}
	public boolean removePort(int index) {
		return removeElement(index, "port");
	}
}
