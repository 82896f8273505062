package com.ibm.team.repository.common.model;



/**
 * A representation of the model object '<em><b>IntExtensionEntry</b></em>'.
 * @generated
 */
public interface IntExtensionEntry extends Helper {
	/**
	 * Returns the value of the '<em><b>Key</b></em>' attribute.
	 * @generated
	 */
	String getKey();

	/**
	 * Sets the value of the '{@link #getKey() <em>Key</em>}' attribute.
	 * @generated
	 */
	void setKey(String value);

	/**
	 * @generated
	 */
	void unsetKey();

	/**
	 * @generated
	 */
	boolean isSetKey();

	/**
	 * Returns the value of the '<em><b>Value</b></em>' attribute.
	 * @generated
	 */
	Integer getValue();

	/**
	 * Sets the value of the '{@link #getValue() <em>Value</em>}' attribute.
	 * @generated
	 */
	void setValue(Integer value);

	/**
	 * @generated
	 */
	void unsetValue();

	/**
	 * @generated
	 */
	boolean isSetValue();
} // IntExtensionEntry
