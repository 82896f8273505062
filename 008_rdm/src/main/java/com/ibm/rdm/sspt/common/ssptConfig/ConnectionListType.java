package com.ibm.rdm.sspt.common.ssptConfig;

import com.ibm.etools.xmlschema.beans.ComplexType;

/**
 * Typed wrapper over the repeated "connection" element; all access goes through the inherited
 * ComplexType element helpers by element name.
 */
public class ConnectionListType extends ComplexType {

	//Property "connection" accessor methods

	//Set the specified member of the "connection" property
	public void setConnection(int index, ConnectionType aConnection) {
		setElementValue(index, "connection", aConnection);
	}

	//Return the specified member of the "connection" property
	public ConnectionType getConnection(int index) {
			// The second argument names the complex type to build for the element, so the cast
			// below relies on it matching ConnectionType.
			return (ConnectionType) getElementValue("connection", "ConnectionType", index);
	}

	//Return the number of "connection" properties
	public int getConnectionCount() {
		return sizeOfElement("connection");
	}

	//Remove the "connection" property.
	public boolean removeConnection(int index) {
		return removeElement(index, "connection");
	}

}
