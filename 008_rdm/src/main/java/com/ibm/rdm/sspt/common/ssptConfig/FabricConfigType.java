package com.ibm.rdm.sspt.common.ssptConfig;

import com.ibm.etools.xmlschema.beans.ComplexType;

/**
 * Holds the single "fabricList" child, which reuses the generic connection list type.
 */
public class FabricConfigType extends ComplexType {

	//Property "fabricList" accessor methods

	//Set the "fabricList" property to the specified value.
	public void setFabricList(ConnectionListType aFabricList) {
		setElementValue( "fabricList", aFabricList);
	}

	//Return the "fabricList" property.
	public ConnectionListType getFabricList() {
			// The type name passed here decides the wrapper class, so it must stay
			// "ConnectionListType" for the cast to hold.
			return (ConnectionListType) getElementValue("fabricList", "ConnectionListType");
	}

	//Remove the "fabricList" property.
	public boolean removeFabricList() {
		return removeElement("fabricList");
	}

}
