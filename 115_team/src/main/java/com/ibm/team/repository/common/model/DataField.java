package com.ibm.team.repository.common.model;



/**
 * A representation of the model object '<em><b>DataField</b></em>'.
 * @generated
 */
public interface DataField extends Helper {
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

	/**
	 * Returns the value of the '<em><b>FieldType</b></em>' attribute.
	 * @generated
	 */
	int getFieldType();

	/**
	 * Sets the value of the '{@link #getFieldType() <em>FieldType</em>}' attribute.
	 * @generated
	 */
	void setFieldType(int value);

	/**
	 * @generated
	 */
	void unsetFieldType();

	/**
	 * @generated
	 */
	boolean isSetFieldType();
} // DataField
