/*
 * The BPMN 2.0 business-process model (com.ibm.bpmn20), the program's own model that no part
 * holds. It has the classes the business-process extensions and diagrams create, each an element
 * with an XML ID and open content (elements and attributes of other namespaces, where the
 * extensions, Dublin Core and base features are kept), the flow elements of processes with their
 * connections, the pools and message flows of collaborations, and the document root that holds the
 * definitions.
 */
package com.ibm.bpmn20;



/**
 * A gateway that takes any of its outgoing flows; the default flow is taken when no other is.
 * @see com.ibm.bpmn20.Bpmn20Package#getInclusiveGateway()
 * @model
 * @generated
 */
public interface InclusiveGateway extends Gateway {
	/**
	 * Returns the value of the '<em><b>Default</b></em>' reference.
	 * @model
	 * @generated
	 */
	SequenceFlow getDefault();

	/**
	 * Sets the value of the '{@link com.ibm.bpmn20.InclusiveGateway#getDefault() <em>Default</em>}' reference.
	 * @generated
	 */
	void setDefault(SequenceFlow value);

} // InclusiveGateway
