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
 * The definitions of a document: its target namespace, imports, extensions and reusable elements.
 * @see com.ibm.bpmn20.Bpmn20Package#getDefinitions()
 * @model
 * @generated
 */
public interface Definitions extends BaseElement {
	/**
	 * Returns the value of the '<em><b>TargetNamespace</b></em>' attribute.
	 * @model
	 * @generated
	 */
	String getTargetNamespace();

	/**
	 * Sets the value of the '{@link com.ibm.bpmn20.Definitions#getTargetNamespace() <em>TargetNamespace</em>}' attribute.
	 * @generated
	 */
	void setTargetNamespace(String value);

	/**
	 * Returns the value of the '<em><b>Import</b></em>' reference list.
	 * @model containment="true"
	 * @generated
	 */
	EList<Import> getImport();

	/**
	 * Returns the value of the '<em><b>Extension</b></em>' reference list.
	 * @model containment="true"
	 * @generated
	 */
	EList<Extension> getExtension();

	/**
	 * Returns the value of the '<em><b>ReusableElement</b></em>' reference list.
	 * @model containment="true"
	 * @generated
	 */
	EList<ReusableElement> getReusableElement();

} // Definitions
