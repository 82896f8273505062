package com.ibm.rdm.sspt.common.ssptConfig;

import com.ibm.etools.xmlschema.beans.ComplexType;

/**
 * Typed wrapper over the repeated "server" element under the root's server list.
 */
public class ServerListType extends ComplexType {

	//Property "server" accessor methods

	//Set the specified member of the "server" property
	public void setServer(int index, ServerType aServer) {
		setElementValue(index, "server", aServer);
	}

	//Return the specified member of the "server" property
	public ServerType getServer(int index) {
			// The type name must stay "ServerType" or the cast below fails.
			return (ServerType) getElementValue("server", "ServerType", index);
	}

	//Return the number of "server" properties
	public int getServerCount() {
		return sizeOfElement("server");
	}

	//Remove the "server" property.
	public boolean removeServer(int index) {
		return removeElement(index, "server");
	}

}
