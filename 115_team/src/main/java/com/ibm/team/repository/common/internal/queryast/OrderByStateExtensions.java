package com.ibm.team.repository.common.internal.queryast;



/**
 * A representation of the model object '<em><b>OrderByStateExtensions</b></em>'.
 * @generated
 */
public interface OrderByStateExtensions extends OrderBy {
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
} // OrderByStateExtensions
