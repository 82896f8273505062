package com.ibm.team.repository.common.internal.queryast;



/**
 * A representation of the model object '<em><b>InListStateExtension</b></em>'.
 * @generated
 */
public interface InListStateExtension extends InList {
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
} // InListStateExtension
