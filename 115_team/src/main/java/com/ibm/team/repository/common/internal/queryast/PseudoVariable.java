package com.ibm.team.repository.common.internal.queryast;



/**
 * A representation of the model object '<em><b>PseudoVariable</b></em>'.
 * @generated
 */
public interface PseudoVariable extends QueryDataElement {
	/**
	 * Returns the value of the '<em><b>Name</b></em>' attribute.
	 * @generated
	 */
	String getName();

	/**
	 * Sets the value of the '{@link #getName() <em>Name</em>}' attribute.
	 * @generated
	 */
	void setName(String value);

	/**
	 * @generated
	 */
	void unsetName();

	/**
	 * @generated
	 */
	boolean isSetName();
} // PseudoVariable
