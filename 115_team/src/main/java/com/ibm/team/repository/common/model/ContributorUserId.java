package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributorUserId;

/**
 * A representation of the model object '<em><b>ContributorUserId</b></em>'.
 * @generated
 */
public interface ContributorUserId extends Helper, IContributorUserId {
	/**
	 * Returns the value of the '<em><b>UserId</b></em>' attribute.
	 * @generated
	 */
	String getUserId();

	/**
	 * Sets the value of the '{@link #getUserId() <em>UserId</em>}' attribute.
	 * @generated
	 */
	void setUserId(String value);

	/**
	 * @generated
	 */
	void unsetUserId();

	/**
	 * @generated
	 */
	boolean isSetUserId();
} // ContributorUserId
