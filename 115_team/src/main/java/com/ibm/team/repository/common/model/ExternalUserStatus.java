package com.ibm.team.repository.common.model;



/**
 * A representation of the model object '<em><b>ExternalUserStatus</b></em>'.
 * @generated
 */
public interface ExternalUserStatus extends Helper {
	/**
	 * Returns the value of the '<em><b>Valid</b></em>' attribute.
	 * @generated
	 */
	boolean isValid();

	/**
	 * Sets the value of the '{@link #isValid() <em>Valid</em>}' attribute.
	 * @generated
	 */
	void setValid(boolean value);

	/**
	 * @generated
	 */
	void unsetValid();

	/**
	 * @generated
	 */
	boolean isSetValid();

	/**
	 * Returns the value of the '<em><b>Message</b></em>' attribute.
	 * @generated
	 */
	String getMessage();

	/**
	 * Sets the value of the '{@link #getMessage() <em>Message</em>}' attribute.
	 * @generated
	 */
	void setMessage(String value);

	/**
	 * @generated
	 */
	void unsetMessage();

	/**
	 * @generated
	 */
	boolean isSetMessage();
} // ExternalUserStatus
