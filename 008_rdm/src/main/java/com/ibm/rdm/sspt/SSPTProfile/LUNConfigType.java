/*
 * Bean for one logical device: string name, WWN and size children, a boolean shared flag, a short
 * LUN number and an ownerPorts list of PortListType. Each accessor reaches its child element by
 * name through ComplexType, so the literal names must match the schema.
 */
package com.ibm.rdm.sspt.SSPTProfile;

import com.ibm.etools.xmlschema.beans.ComplexType;

public class LUNConfigType extends ComplexType
{
	public void setLDName(String value) {
		setElementValue("LDName", value);
	}
	public String getLDName() {
		return getElementValue("LDName");
	}
	public boolean removeLDName() {
		return removeElement("LDName");
	}
	public void setLDWWN(String value) {
		setElementValue("LDWWN", value);
	}
	public String getLDWWN() {
		return getElementValue("LDWWN");
	}
	public boolean removeLDWWN() {
		return removeElement("LDWWN");
	}
	public void setIsShared(boolean value) {
		setElementValue("isShared", value);
	}
	public boolean getIsShared() {
		// Read through the base boolean conversion of the isShared element text.
		return getElementBooleanValue("isShared");
	}
	public boolean removeIsShared() {
		return removeElement("isShared");
	}
	public void setLUN(short value) {
		setElementValue("LUN", value);
	}
	public short getLUN() {
		// The LUN is a short, so only values from -32768 to 32767 can pass through setLUN and
		// getLUN.
		return getElementShortValue("LUN");
	}
	public boolean removeLUN() {
		return removeElement("LUN");
	}
	/**
	 * LDSize is kept as a String, so no unit or numeric check is applied here.
	 */
	public void setLDSize(String value) {
		setElementValue("LDSize", value);
	}
	public String getLDSize() {
		return getElementValue("LDSize");
	}
	public boolean removeLDSize() {
		return removeElement("LDSize");
	}
	public void setOwnerPorts(PortListType ownerPorts) {
		this.setElementValue("ownerPorts", ownerPorts);
	}
	public PortListType getOwnerPorts() {
		// Owner ports reuse the port list bean, so each owner has the same fields as any other
		// port.
		return (PortListType) this.getElementValue("ownerPorts", "PortListType");
	}
	public boolean removeOwnerPorts() {
		return removeElement("ownerPorts");
	}
}
