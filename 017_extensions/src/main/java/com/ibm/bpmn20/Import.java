/*
 * The BPMN 2.0 business-process model (com.ibm.bpmn20), the program's own model that no part
 * holds. It has the classes the business-process extensions and diagrams create, each an element
 * with an XML ID and open content (elements and attributes of other namespaces, where the
 * extensions, Dublin Core and base features are kept), the flow elements of processes with their
 * connections, the pools and message flows of collaborations, and the document root that holds the
 * definitions.
 */
package com.ibm.bpmn20;

import org.eclipse.emf.ecore.EObject;

/**
 * An import of the definitions: the namespace of another document and where the document is.
 * @see com.ibm.bpmn20.Bpmn20Package#getImport()
 * @model
 * @generated
 */
public interface Import extends EObject {
	/**
	 * Returns the value of the '<em><b>ImportType</b></em>' attribute.
	 * @model
	 * @generated
	 */
	String getImportType();

	/**
	 * Sets the value of the '{@link com.ibm.bpmn20.Import#getImportType() <em>ImportType</em>}' attribute.
	 * @generated
	 */
	void setImportType(String value);

	/**
	 * Returns the value of the '<em><b>Location</b></em>' attribute.
	 * @model
	 * @generated
	 */
	String getLocation();

	/**
	 * Sets the value of the '{@link com.ibm.bpmn20.Import#getLocation() <em>Location</em>}' attribute.
	 * @generated
	 */
	void setLocation(String value);

	/**
	 * Returns the value of the '<em><b>Namespace</b></em>' attribute.
	 * @model
	 * @generated
	 */
	String getNamespace();

	/**
	 * Sets the value of the '{@link com.ibm.bpmn20.Import#getNamespace() <em>Namespace</em>}' attribute.
	 * @generated
	 */
	void setNamespace(String value);

} // Import
