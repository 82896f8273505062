package com.ibm.rdm.sspt.common.dirMap.SSPTConfiguration;

import com.ibm.etools.xmlschema.beans.ComplexType;

/**
 * Typed wrapper over the repeated "connection" element.
 */
public class ConnectionListType extends ComplexType {

	//Set the specified member of the "connection" property
	public void setConnection(int index, ConnectionType aConnection) {
		setElementValue(index, "connection", aConnection);
	}

	//Return the specified member of the "connection" property
	public ConnectionType getConnection(int index) {
		// The second argument names the bean type that each element is read into, here
		// ConnectionType.
		return (ConnectionType) getElementValue("connection", "ConnectionType", index);
	}

	//Return the number of "connection" properties
	public int getConnectionCount() {
		// EasyPlugin sizes its result arrays by this count before reading each connection by
		// position.
		return sizeOfElement("connection");
	}

	//Remove the "connection" property.
	public boolean removeConnection(int index) {
		return removeElement(index, "connection");
	}
}
