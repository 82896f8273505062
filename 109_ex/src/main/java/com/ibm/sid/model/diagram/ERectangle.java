package com.ibm.sid.model.diagram;



/**
 * A representation of the model object '<em><b>ERectangle</b></em>'.
 * @generated
 */
public interface ERectangle extends EPoint {
	/**
	 * Returns the value of the '<em><b>Width</b></em>' attribute.
	 * @generated
	 */
	int getWidth();

	/**
	 * Sets the value of the '{@link #getWidth() <em>Width</em>}' attribute.
	 * @generated
	 */
	void setWidth(int value);

	/**
	 * Returns the value of the '<em><b>Height</b></em>' attribute.
	 * @generated
	 */
	int getHeight();

	/**
	 * Sets the value of the '{@link #getHeight() <em>Height</em>}' attribute.
	 * @generated
	 */
	void setHeight(int value);
} // ERectangle
