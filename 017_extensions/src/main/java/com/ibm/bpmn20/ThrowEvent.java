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
 * An event that throws a result.
 * @see com.ibm.bpmn20.Bpmn20Package#getThrowEvent()
 * @model abstract="true"
 * @generated
 */
public interface ThrowEvent extends Event {
	/**
	 * Returns the value of the '<em><b>Result</b></em>' reference list.
	 * @model containment="true"
	 * @generated
	 */
	EList<EventDefinition> getResult();

} // ThrowEvent
