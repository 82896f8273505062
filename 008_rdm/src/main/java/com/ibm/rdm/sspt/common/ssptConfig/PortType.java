package com.ibm.rdm.sspt.common.ssptConfig;

import com.ibm.etools.xmlschema.beans.ComplexType;

/**
 * One port entry; all fields are strings, including the WWPN, WWNN and fabric WWN values.
 */
public class PortType extends ComplexType {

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

	//Property "type" accessor methods

	//Set the "type" property to the specified value.
	public void setType(String aType) {
		setElementValue( "type", aType);
	}

	//Return the "type" property.
	public String getType() {
	    return getElementValue("type");
	}

	//Remove the "type" property.
	public boolean removeType() {
		return removeElement("type");
	}

	//Property "WWPN" accessor methods

	//Set the "WWPN" property to the specified value.
	public void setWWPN(String aWWPN) {
		// Element names are case-sensitive, so "WWPN" must match the schema spelling exactly.
		setElementValue( "WWPN", aWWPN);
	}

	//Return the "WWPN" property.
	public String getWWPN() {
	    return getElementValue("WWPN");
	}

	//Remove the "WWPN" property.
	public boolean removeWWPN() {
		return removeElement("WWPN");
	}

	//Property "WWNN" accessor methods

	//Set the "WWNN" property to the specified value.
	public void setWWNN(String aWWNN) {
		setElementValue( "WWNN", aWWNN);
	}

	//Return the "WWNN" property.
	public String getWWNN() {
	    return getElementValue("WWNN");
	}

	//Remove the "WWNN" property.
	public boolean removeWWNN() {
		return removeElement("WWNN");
	}

	//Property "fabricWWN" accessor methods

	//Set the "fabricWWN" property to the specified value.
	public void setFabricWWN(String aFabricWWN) {
		setElementValue( "fabricWWN", aFabricWWN);
	}

	//Return the "fabricWWN" property.
	public String getFabricWWN() {
	    return getElementValue("fabricWWN");
	}

	//Remove the "fabricWWN" property.
	public boolean removeFabricWWN() {
		return removeElement("fabricWWN");
	}

}
