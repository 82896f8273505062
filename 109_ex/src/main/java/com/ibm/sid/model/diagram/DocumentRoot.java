package com.ibm.sid.model.diagram;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>DocumentRoot</b></em>'.
 * @generated
 */
public interface DocumentRoot extends EObject {
	/**
	 * Returns the value of the '<em><b>Document</b></em>' reference.
	 * @generated
	 */
	ModelElement getDocument();

	/**
	 * Sets the value of the '{@link #getDocument() <em>Document</em>}' reference.
	 * @generated
	 */
	void setDocument(ModelElement value);
} // DocumentRoot
