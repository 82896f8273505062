/*
 * The BPMN 2.0 business-process model (com.ibm.bpmn20), the program's own model that no part
 * holds. It has the classes the business-process extensions and diagrams create, each an element
 * with an XML ID and open content (elements and attributes of other namespaces, where the
 * extensions, Dublin Core and base features are kept), the flow elements of processes with their
 * connections, the pools and message flows of collaborations, and the document root that holds the
 * definitions.
 */
package com.ibm.bpmn20;

import org.eclipse.emf.common.util.EList;

/**
 * A collaboration: the pools of the processes that take part and the message flows between them.
 * @see com.ibm.bpmn20.Bpmn20Package#getCollaboration()
 * @model
 * @generated
 */
public interface Collaboration extends ReusableElement {
	/**
	 * Returns the value of the '<em><b>Name</b></em>' attribute.
	 * @model
	 * @generated
	 */
	String getName();

	/**
	 * Sets the value of the '{@link com.ibm.bpmn20.Collaboration#getName() <em>Name</em>}' attribute.
	 * @generated
	 */
	void setName(String value);

	/**
	 * Returns the value of the '<em><b>Pool</b></em>' reference list.
	 * @model containment="true"
	 * @generated
	 */
	EList<Pool> getPool();

	/**
	 * Returns the value of the '<em><b>MessageFlow</b></em>' reference list.
	 * @model containment="true"
	 * @generated
	 */
	EList<MessageFlow> getMessageFlow();

} // Collaboration
