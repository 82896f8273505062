/*
 * Bean for one port element with four string children, name, type, WWPN and WWNN, each with set,
 * get and remove accessors on the ComplexType base.
 */
package com.ibm.rdm.sspt.SSPTProfile;

import com.ibm.etools.xmlschema.beans.ComplexType;

public class PortType extends ComplexType
{
	public void setName(String value) {
		setElementValue("name", value);
	}
	public String getName() {
		return getElementValue("name");
	}
	public boolean removeName() {
		return removeElement("name");
	}
	public void setType(String value) {
		setElementValue("type", value);
	}
	public String getType() {
		return getElementValue("type");
	}
	public boolean removeType() {
		return removeElement("type");
	}
	/**
	 * WWPN and WWNN are plain strings, so this class applies no format check to them.
	 */
	public void setWWPN(String value) {
		setElementValue("WWPN", value);
	}
	public String getWWPN() {
		return getElementValue("WWPN");
	}
	public boolean removeWWPN() {
		return removeElement("WWPN");
	}
	public void setWWNN(String value) {
		setElementValue("WWNN", value);
	}
	public String getWWNN() {
		return getElementValue("WWNN");
	}
	public boolean removeWWNN() {
		return removeElement("WWNN");
	}
}
