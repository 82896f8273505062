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
 * An extension the definitions use: the QName of its definition and whether it must be understood.
 * @see com.ibm.bpmn20.Bpmn20Package#getExtension()
 * @model
 * @generated
 */
public interface Extension extends EObject {
	/**
	 * Returns the value of the '<em><b>Definition</b></em>' attribute.
	 * @model
	 * @generated
	 */
	javax.xml.namespace.QName getDefinition();

	/**
	 * Sets the value of the '{@link com.ibm.bpmn20.Extension#getDefinition() <em>Definition</em>}' attribute.
	 * @generated
	 */
	void setDefinition(javax.xml.namespace.QName value);

	/**
	 * Returns the value of the '<em><b>MustUnderstand</b></em>' attribute.
	 * @model default="false"
	 * @generated
	 */
	boolean isMustUnderstand();

	/**
	 * Sets the value of the '{@link com.ibm.bpmn20.Extension#isMustUnderstand() <em>MustUnderstand</em>}' attribute.
	 * @generated
	 */
	void setMustUnderstand(boolean value);

} // Extension
