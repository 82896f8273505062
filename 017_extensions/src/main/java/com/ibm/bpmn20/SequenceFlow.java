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
 * A flow from one flow element of a process to the next.
 * @see com.ibm.bpmn20.Bpmn20Package#getSequenceFlow()
 * @model
 * @generated
 */
public interface SequenceFlow extends FlowElement {
	/**
	 * Returns the value of the '<em><b>SourceRef</b></em>' reference.
	 * @model
	 * @generated
	 */
	FlowElement getSourceRef();

	/**
	 * Sets the value of the '{@link com.ibm.bpmn20.SequenceFlow#getSourceRef() <em>SourceRef</em>}' reference.
	 * @generated
	 */
	void setSourceRef(FlowElement value);

	/**
	 * Returns the value of the '<em><b>TargetRef</b></em>' reference.
	 * @model
	 * @generated
	 */
	FlowElement getTargetRef();

	/**
	 * Sets the value of the '{@link com.ibm.bpmn20.SequenceFlow#getTargetRef() <em>TargetRef</em>}' reference.
	 * @generated
	 */
	void setTargetRef(FlowElement value);

} // SequenceFlow
