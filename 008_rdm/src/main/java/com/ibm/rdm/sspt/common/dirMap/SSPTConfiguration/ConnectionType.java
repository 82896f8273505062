/*
 * Gives typed access to the six string children of one connection element; each field has a set,
 * get and remove that all use the same child name. EasyPlugin turns these into StorageConnection
 * and Switch objects.
 */
package com.ibm.rdm.sspt.common.dirMap.SSPTConfiguration;

import com.ibm.etools.xmlschema.beans.ComplexType;

/**
 * One switch or storage connection: name, primary and secondary address, user id, password and
 * type, each a string child element.
 */
public class ConnectionType extends ComplexType {

	public void setName(String aName) {
		setElementValue("name", aName);
	}

	public String getName() {
		return getElementValue("name");
	}

	public boolean removeName() {
		return removeElement("name");
	}

	/**
	 * In EasyPlugin ip1 becomes the primary address of both storage systems and switches.
	 */
	public void setIp1(String aIp1) {
		setElementValue("ip1", aIp1);
	}

	public String getIp1() {
		return getElementValue("ip1");
	}

	public boolean removeIp1() {
		return removeElement("ip1");
	}

	/**
	 * EasyPlugin reads ip2 only for storage, as the secondary address.
	 */
	public void setIp2(String aIp2) {
		setElementValue("ip2", aIp2);
	}

	public String getIp2() {
		return getElementValue("ip2");
	}

	public boolean removeIp2() {
		return removeElement("ip2");
	}

	public void setUserid(String aUserid) {
		setElementValue("userid", aUserid);
	}

	public String getUserid() {
		return getElementValue("userid");
	}

	public boolean removeUserid() {
		return removeElement("userid");
	}

	public void setPassword(String aPassword) {
		setElementValue("password", aPassword);
	}

	public String getPassword() {
		return getElementValue("password");
	}

	public boolean removePassword() {
		return removeElement("password");
	}

	/**
	 * The type is the key EasyPlugin looks up in SSPTSettingManager, as a storage accessor for
	 * storage or a fabric library for switches.
	 */
	public void setType(String aType) {
		setElementValue("type", aType);
	}

	public String getType() {
		return getElementValue("type");
	}

	public boolean removeType() {
		return removeElement("type");
	}
}
