package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IExternalUser;

import java.util.List;

/**
 * A representation of the model object '<em><b>ExternalUser</b></em>'.
 * @generated
 */
public interface ExternalUser extends Helper, IExternalUser {
	/**
	 * Returns the value of the '<em><b>UserIds</b></em>' attribute.
	 * @generated
	 */
	List getUserIds();

	/**
	 * @generated
	 */
	void unsetUserIds();

	/**
	 * @generated
	 */
	boolean isSetUserIds();

	/**
	 * Returns the value of the '<em><b>FullNames</b></em>' attribute.
	 * @generated
	 */
	List getFullNames();

	/**
	 * @generated
	 */
	void unsetFullNames();

	/**
	 * @generated
	 */
	boolean isSetFullNames();

	/**
	 * Returns the value of the '<em><b>EmailAddresses</b></em>' attribute.
	 * @generated
	 */
	List getEmailAddresses();

	/**
	 * @generated
	 */
	void unsetEmailAddresses();

	/**
	 * @generated
	 */
	boolean isSetEmailAddresses();

	/**
	 * Returns the value of the '<em><b>Status</b></em>' reference.
	 * @generated
	 */
	ExternalUserStatus getStatus();

	/**
	 * Sets the value of the '{@link #getStatus() <em>Status</em>}' reference.
	 * @generated
	 */
	void setStatus(ExternalUserStatus value);

	/**
	 * @generated
	 */
	void unsetStatus();

	/**
	 * @generated
	 */
	boolean isSetStatus();
} // ExternalUser
