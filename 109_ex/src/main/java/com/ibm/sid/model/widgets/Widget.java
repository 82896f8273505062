package com.ibm.sid.model.widgets;

import com.ibm.sid.model.diagram.EPoint;
import com.ibm.sid.model.diagram.ModelElement;

/**
 * A representation of the model object '<em><b>Widget</b></em>'.
 * @generated
 */
public interface Widget extends ModelElement {
	/**
	 * Returns the value of the '<em><b>Text</b></em>' attribute.
	 * @generated
	 */
	String getText();

	/**
	 * Sets the value of the '{@link #getText() <em>Text</em>}' attribute.
	 * @generated
	 */
	void setText(String value);

	/**
	 * Returns the value of the '<em><b>Constraint</b></em>' reference.
	 * @generated
	 */
	EPoint getConstraint();

	/**
	 * Sets the value of the '{@link #getConstraint() <em>Constraint</em>}' reference.
	 * @generated
	 */
	void setConstraint(EPoint value);

	/**
	 * Returns the value of the '<em><b>Style</b></em>' reference.
	 * @generated
	 */
	Style getStyle();

	/**
	 * Sets the value of the '{@link #getStyle() <em>Style</em>}' reference.
	 * @generated
	 */
	void setStyle(Style value);
} // Widget
