/*
 * Wraps one schema element whose four optional string children are each read, written and removed
 * by tag name through ComplexType's single-element accessors, with no typed child objects.
 */
package com.ibm.rdm.sspt.fabric.fabricProfile;

import com.ibm.etools.xmlschema.beans.ComplexType;

/**
 * One name server entry; every field is a string child element.
 */
public class Node extends ComplexType {
	public void setFcAddress(String value) {
		setElementValue("FcAddress", value);
	}

	public String getFcAddress() {
		return getElementValue("FcAddress");
	}

	public boolean removeFcAddress() {
		return removeElement("FcAddress");
	}

	public void setNodeWwn(String value) {
		setElementValue("NodeWwn", value);
	}

	public String getNodeWwn() {
		return getElementValue("NodeWwn");
	}

	public boolean removeNodeWwn() {
		return removeElement("NodeWwn");
	}

	public void setPortWwn(String value) {
		setElementValue("PortWwn", value);
	}

	/**
	 * fabricProfileLogic.isLoggedIn strips ':', '-' and whitespace from this value and lowercases
	 * it before comparing, so 10:00:AA matches 1000aa.
	 */
	public String getPortWwn() {
		return getElementValue("PortWwn");
	}

	public boolean removePortWwn() {
		return removeElement("PortWwn");
	}

	public void setFc4Types(String value) {
		setElementValue("Fc4Types", value);
	}

	public String getFc4Types() {
		return getElementValue("Fc4Types");
	}

	public boolean removeFc4Types() {
		return removeElement("Fc4Types");
	}
}
