/*
 * Bean for the server section: string name, model and SN children plus a ports child holding the
 * server's ports as a PortListType.
 */
package com.ibm.rdm.sspt.SSPTProfile;

import com.ibm.etools.xmlschema.beans.ComplexType;

public class ServerProfileType extends ComplexType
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
	public void setModel(String value) {
		setElementValue("model", value);
	}
	public String getModel() {
		return getElementValue("model");
	}
	public boolean removeModel() {
		return removeElement("model");
	}
	public void setSN(String value) {
		setElementValue("SN", value);
	}
	public String getSN() {
		return getElementValue("SN");
	}
	public boolean removeSN() {
		return removeElement("SN");
	}
	/**
	 * All ports sit in one PortListType, so one port is changed by index on the list returned by
	 * getPorts.
	 */
	public void setPorts(PortListType value) {
		this.setElementValue("ports", value);
	}
	public PortListType getPorts() {
		return (PortListType) this.getElementValue("ports", "PortListType");
	}
	public boolean removePorts() {
		return removeElement("ports");
	}
}
