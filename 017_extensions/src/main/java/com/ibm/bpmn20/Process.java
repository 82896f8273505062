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
 * A process: its flow elements and whether it is private or public.
 * @see com.ibm.bpmn20.Bpmn20Package#getProcess()
 * @model
 * @generated
 */
public interface Process extends CallableElement {
	/**
	 * Returns the value of the '<em><b>ProcessType</b></em>' attribute.
	 * @model default="none"
	 * @generated
	 */
	ProcessType getProcessType();

	/**
	 * Sets the value of the '{@link com.ibm.bpmn20.Process#getProcessType() <em>ProcessType</em>}' attribute.
	 * @generated
	 */
	void setProcessType(ProcessType value);

	/**
	 * Returns the value of the '<em><b>FlowElement</b></em>' reference list.
	 * @model containment="true"
	 * @generated
	 */
	EList<FlowElement> getFlowElement();

} // Process
