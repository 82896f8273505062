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
 * An activity that calls a process of another document.
 * @see com.ibm.bpmn20.Bpmn20Package#getCallActivity()
 * @model
 * @generated
 */
public interface CallActivity extends Activity {
	/**
	 * Returns the element the activity calls, found through the QName of the called element and the imports of the definitions.
	 * @model transient="true" volatile="true" derived="true"
	 * @generated
	 */
	CallableElement getCalledElement();

	/**
	 * Sets the value of the '{@link com.ibm.bpmn20.CallActivity#getCalledElement() <em>CalledElement</em>}' reference.
	 * @generated
	 */
	void setCalledElement(CallableElement value);

	/**
	 * Returns the QName of the called element: the target namespace of its definitions and its id.
	 * @model
	 * @generated
	 */
	javax.xml.namespace.QName getCalledElementQName();

	/**
	 * Sets the value of the '{@link com.ibm.bpmn20.CallActivity#getCalledElementQName() <em>CalledElementQName</em>}' attribute.
	 * @generated
	 */
	void setCalledElementQName(javax.xml.namespace.QName value);

} // CallActivity
