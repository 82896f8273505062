package com.ibm.sid.model.diagram;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>EPoint</b></em>'.
 * @generated
 */
public interface EPoint extends EObject {
	/**
	 * Returns the value of the '<em><b>X</b></em>' attribute.
	 * @generated
	 */
	int getX();

	/**
	 * Sets the value of the '{@link #getX() <em>X</em>}' attribute.
	 * @generated
	 */
	void setX(int value);

	/**
	 * Returns the value of the '<em><b>Y</b></em>' attribute.
	 * @generated
	 */
	int getY();

	/**
	 * Sets the value of the '{@link #getY() <em>Y</em>}' attribute.
	 * @generated
	 */
	void setY(int value);
} // EPoint
