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
 * A flow of a message from one pool or flow element to another.
 * @see com.ibm.bpmn20.Bpmn20Package#getMessageFlow()
 * @model
 * @generated
 */
public interface MessageFlow extends BaseElement {
	/**
	 * Returns the value of the '<em><b>Name</b></em>' attribute.
	 * @model
	 * @generated
	 */
	String getName();

	/**
	 * Sets the value of the '{@link com.ibm.bpmn20.MessageFlow#getName() <em>Name</em>}' attribute.
	 * @generated
	 */
	void setName(String value);

	/**
	 * Returns the value of the '<em><b>SourceRef</b></em>' reference.
	 * @model
	 * @generated
	 */
	BaseElement getSourceRef();

	/**
	 * Sets the value of the '{@link com.ibm.bpmn20.MessageFlow#getSourceRef() <em>SourceRef</em>}' reference.
	 * @generated
	 */
	void setSourceRef(BaseElement value);

	/**
	 * Returns the value of the '<em><b>TargetRef</b></em>' reference.
	 * @model
	 * @generated
	 */
	BaseElement getTargetRef();

	/**
	 * Sets the value of the '{@link com.ibm.bpmn20.MessageFlow#getTargetRef() <em>TargetRef</em>}' reference.
	 * @generated
	 */
	void setTargetRef(BaseElement value);

	/**
	 * Returns the value of the '<em><b>MessageRef</b></em>' reference.
	 * @model
	 * @generated
	 */
	Message getMessageRef();

	/**
	 * Sets the value of the '{@link com.ibm.bpmn20.MessageFlow#getMessageRef() <em>MessageRef</em>}' reference.
	 * @generated
	 */
	void setMessageRef(Message value);

} // MessageFlow
