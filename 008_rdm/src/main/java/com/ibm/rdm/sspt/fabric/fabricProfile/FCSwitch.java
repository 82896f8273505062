/*
 * Typed accessors for the single text children of a switch element: name, domain id, WWN, status,
 * vendor, MAC address, port count and IP address. Each property has set, get and remove methods
 * that pass a fixed child name to ComplexType. That name is the only link to the XML, and every
 * value is handled as a String.
 */
package com.ibm.rdm.sspt.fabric.fabricProfile;

import com.ibm.etools.xmlschema.beans.ComplexType;

public class FCSwitch extends ComplexType {
	public void setName(String value) {
		setElementValue("Name", value);
	}

	public String getName() {
		return getElementValue("Name");
	}

	public boolean removeName() {
		return removeElement("Name");
	}
	public void setDomainId(String value) {
		// Stored as plain text, not as the DomainId type.
		setElementValue("DomainId", value);
	}

	public String getDomainId() {
		return getElementValue("DomainId");
	}

	public boolean removeDomainId() {
		return removeElement("DomainId");
	}
	public void setWwn(String value) {
		setElementValue("Wwn", value);
	}

	public String getWwn() {
		return getElementValue("Wwn");
	}

	public boolean removeWwn() {
		return removeElement("Wwn");
	}
	public void setStatus(String value) {
		setElementValue("Status", value);
	}

	public String getStatus() {
		return getElementValue("Status");
	}

	public boolean removeStatus() {
		return removeElement("Status");
	}
	public void setVendor(String value) {
		setElementValue("Vendor", value);
	}

	public String getVendor() {
		return getElementValue("Vendor");
	}

	public boolean removeVendor() {
		return removeElement("Vendor");
	}
	public void setMACAddress(String value) {
		setElementValue("MACAddress", value);
	}

	public String getMACAddress() {
		return getElementValue("MACAddress");
	}

	public boolean removeMACAddress() {
		return removeElement("MACAddress");
	}
	public void setNumberOfPorts(String value) {
		// The port count is a String here, so callers do any number parsing themselves.
		setElementValue("NumberOfPorts", value);
	}

	public String getNumberOfPorts() {
		return getElementValue("NumberOfPorts");
	}

	public boolean removeNumberOfPorts() {
		return removeElement("NumberOfPorts");
	}
	public void setIpAddress(String value) {
		// The element name is lowercase ipAddress, unlike the method names, and reads and removes
		// use the same spelling.
		setElementValue("ipAddress", value);
	}

	public String getIpAddress() {
		return getElementValue("ipAddress");
	}

	public boolean removeIpAddress() {
		return removeElement("ipAddress");
	}

}
