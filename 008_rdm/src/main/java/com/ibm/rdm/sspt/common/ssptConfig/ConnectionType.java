package com.ibm.rdm.sspt.common.ssptConfig;

import com.ibm.etools.xmlschema.beans.ComplexType;

/**
 * One connection entry, each field a named child element read and written as a string.
 */
public class ConnectionType extends ComplexType {

	//Property "systemName" accessor methods

	//Set the "systemName" property to the specified value.
	public void setSystemName(String aSystemName) {
		// The element name string must match the schema exactly, since set, get and remove all
		// look it up by this name.
		setElementValue( "systemName", aSystemName);
	}

	//Return the "systemName" property.
	public String getSystemName() {
	    return getElementValue("systemName");
	}

	//Remove the "systemName" property.
	public boolean removeSystemName() {
		return removeElement("systemName");
	}

	//Property "IP" accessor methods

	//Set the "IP" property to the specified value.
	public void setIP(String aIP) {
		// The same element-name coupling holds here; "IP" is case-sensitive and differs from the
		// method casing.
		setElementValue( "IP", aIP);
	}

	//Return the "IP" property.
	public String getIP() {
	    return getElementValue("IP");
	}

	//Remove the "IP" property.
	public boolean removeIP() {
		return removeElement("IP");
	}

	//Property "secIP" accessor methods

	//Set the "secIP" property to the specified value.
	public void setSecIP(String aSecIP) {
		setElementValue( "secIP", aSecIP);
	}

	//Return the "secIP" property.
	public String getSecIP() {
	    return getElementValue("secIP");
	}

	//Remove the "secIP" property.
	public boolean removeSecIP() {
		return removeElement("secIP");
	}

	//Property "username" accessor methods

	//Set the "username" property to the specified value.
	public void setUsername(String aUsername) {
		setElementValue( "username", aUsername);
	}

	//Return the "username" property.
	public String getUsername() {
	    return getElementValue("username");
	}

	//Remove the "username" property.
	public boolean removeUsername() {
		return removeElement("username");
	}

	//Property "password" accessor methods

	//Set the "password" property to the specified value.
	public void setPassword(String aPassword) {
		// The password is stored as plain element text, like every other field here.
		setElementValue( "password", aPassword);
	}

	//Return the "password" property.
	public String getPassword() {
	    return getElementValue("password");
	}

	//Remove the "password" property.
	public boolean removePassword() {
		return removeElement("password");
	}

	//Property "model" accessor methods

	//Set the "model" property to the specified value.
	public void setModel(String aModel) {
		setElementValue( "model", aModel);
	}

	//Return the "model" property.
	public String getModel() {
	    return getElementValue("model");
	}

	//Remove the "model" property.
	public boolean removeModel() {
		return removeElement("model");
	}

}
