package com.ibm.rdm.sspt.common.ssptConfig;

import com.ibm.etools.xmlschema.beans.ComplexType;

/**
 * One server entry; moid is numeric, while the other scalar fields are strings.
 */
public class ServerType extends ComplexType {

	//Property "moid" accessor methods

	//Set the "moid" property to the specified value.
	public void setMoid(long aMoid) {
		// Stored as element text and read back as a long by getMoid, so the two must stay paired.
		setElementValue( "moid", aMoid);
	}

	//Return the "moid" property.
	public long getMoid() {
	    return getElementLongValue("moid");
	}

	//Remove the "moid" property.
	public boolean removeMoid() {
		return removeElement("moid");
	}

	//Property "name" accessor methods

	//Set the "name" property to the specified value.
	public void setName(String aName) {
		setElementValue( "name", aName);
	}

	//Return the "name" property.
	public String getName() {
	    return getElementValue("name");
	}

	//Remove the "name" property.
	public boolean removeName() {
		return removeElement("name");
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

	//Property "SN" accessor methods

	//Set the "SN" property to the specified value.
	public void setSN(String aSN) {
		setElementValue( "SN", aSN);
	}

	//Return the "SN" property.
	public String getSN() {
	    return getElementValue("SN");
	}

	//Remove the "SN" property.
	public boolean removeSN() {
		return removeElement("SN");
	}

	//Property "ports" accessor methods

	//Set the "ports" property to the specified value.
	public void setPorts(PortListType aPorts) {
		setElementValue("ports", aPorts);
	}

	//Return the "ports" property.
	public PortListType getPorts() {
			// The type name must stay "PortListType" or the cast below fails.
			return (PortListType) getElementValue("ports", "PortListType");
	}

	//Remove the "ports" property.
	public boolean removePorts() {
		return removeElement("ports");
	}

}
