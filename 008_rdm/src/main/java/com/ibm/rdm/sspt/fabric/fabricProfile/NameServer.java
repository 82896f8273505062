package com.ibm.rdm.sspt.fabric.fabricProfile;

import com.ibm.etools.xmlschema.beans.ComplexType;

/**
 * The name server of a fabric: a positional list of the Node entries logged in to it.
 */
public class NameServer extends ComplexType {
	public void setNode(int pos, Node value) {
		setElementValue(pos, "Node", value);
	}

	public Node getNode(int pos) {
		// "Node" is both the element name and the bean type that it is read into.
		return (Node) getElementValue("Node", "Node", pos);
	}

	public int getNodeCount() {
		return sizeOfElement("Node");
	}

	public boolean removeNode(int pos) {
		return removeElement(pos, "Node");
	}
}
