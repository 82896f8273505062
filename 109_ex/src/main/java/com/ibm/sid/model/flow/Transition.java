package com.ibm.sid.model.flow;

import com.ibm.sid.model.diagram.ModelElement;

/**
 * A representation of the model object '<em><b>Transition</b></em>'.
 * @generated
 */
public interface Transition extends ModelElement {
	/**
	 * Returns the value of the '<em><b>Source</b></em>' reference.
	 * @generated
	 */
	UIActivity getSource();

	/**
	 * Sets the value of the '{@link #getSource() <em>Source</em>}' reference.
	 * @generated
	 */
	void setSource(UIActivity value);

	/**
	 * Returns the value of the '<em><b>Target</b></em>' reference.
	 * @generated
	 */
	UIActivity getTarget();

	/**
	 * Sets the value of the '{@link #getTarget() <em>Target</em>}' reference.
	 * @generated
	 */
	void setTarget(UIActivity value);
} // Transition
