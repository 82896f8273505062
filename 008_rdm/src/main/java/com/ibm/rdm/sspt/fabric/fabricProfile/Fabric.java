/*
 * Typed view of one fabric element. It holds single Switches, NameServer, Zoning and Error
 * children through the ComplexType element methods, with getters casting to the matching class.
 * FabricName is kept as an attribute rather than a child.
 */
package com.ibm.rdm.sspt.fabric.fabricProfile;

import com.ibm.etools.xmlschema.beans.ComplexType;

public class Fabric extends ComplexType {
	public void setSwitches(Switches value) {
		setElementValue("Switches", value);
	}

	public Switches getSwitches() {
		return (Switches) getElementValue("Switches", "Switches");
	}

	public boolean removeSwitches() {
		return removeElement("Switches");
	}
	public void setNameServer(NameServer value) {
		setElementValue("NameServer", value);
	}

	public NameServer getNameServer() {
		return (NameServer) getElementValue("NameServer", "NameServer");
	}

	public boolean removeNameServer() {
		return removeElement("NameServer");
	}
	public void setZoning(Zoning value) {
		setElementValue("Zoning", value);
	}

	public Zoning getZoning() {
		return (Zoning) getElementValue("Zoning", "Zoning");
	}

	public boolean removeZoning() {
		return removeElement("Zoning");
	}
	public void setError(Error value) {
		setElementValue("Error", value);
	}

	public Error getError() {
		return (Error) getElementValue("Error", "Error");
	}

	public boolean removeError() {
		return removeElement("Error");
	}
	public void setFabricName(String value) {
		// Uses the attribute methods, so FabricName is written on the element itself, not as a
		// nested element.
		setAttributeValue("FabricName", value);
	}

	public String getFabricName() {
		return getAttributeValue("FabricName");
	}

	public boolean removeFabricName() {
		return removeAttribute("FabricName");
	}
}
